/*
 * Runs the login handshake with a cloud gaming service over Android Messenger IPC, and falls back
 * to web login whenever a step fails. Binding in onViewCreated starts the chain. Each reply type
 * from the service triggers the next request in a fixed order: middle-layer init, then initialize
 * with the supported protocol versions, then the login call. The login result is passed to
 * LoginManager. The bound Messenger, the current request and two per-instance message ids are
 * shared by all steps. Every parse error, missing value or failed receipt goes through onFail.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.R
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.util.CodeUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

class CloudLoginFragment : Fragment() {

    companion object {
        /**
         * Every outgoing Message carries this `what` code. The JSON payload travels under the
         * "message" key of its data Bundle.
         */
        private const val MESSAGE_FROM_CLIENT = 10001
        private const val RES_INIT_MESSAGE = "initialize_finish"
        private const val RES_MIDDLE_LAYER_INIT_FINISH = "middle_layer_init_finish"
        private const val RES_RECEIPT_MESSAGE = "message_result"
        private const val RES_TYPE_LOGIN = "login_taptap_finish"
    }

    private var messenger: Messenger? = null

    private var request: LoginRequest? = null

    /**
     * Random ids for the login and initialize requests. Receipts that carry these ids are the only
     * ones that can trigger a fallback.
     */
    private val loginRequestMid: String = UUID.randomUUID().toString()

    private val initializeMid: String = UUID.randomUUID().toString()

    /**
     * Protocol versions this side accepts. They are sent in the initialize config and checked
     * against the version the service reports.
     */
    private val sdkLoginVersions = arrayOf("1.0")

    /**
     * Once connected, the first message announces the host package name. The service answers with
     * middle_layer_init_finish, which starts sendConfigInfoMessage.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            messenger = Messenger(service)
            val middleLayerInitMessage = hashMapOf(
                "type" to "middle_layer_init", "package_name" to activity.packageName
            )
            val initString = TapJson.encodeToString(middleLayerInitMessage) ?: return
            messenger?.send(createMessage(initString))
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            onFail()
        }
    }

    /**
     * Replies come back on the main looper, so the handlers below run on the UI thread. An empty
     * payload fails. A missing "type" key throws and is caught as a failure. An unknown type is
     * ignored. The handler always returns true, marking the message as consumed.
     */
    private val replyMessenger = Messenger(Handler(Looper.getMainLooper()) { msg: Message ->
        msg.data.getString("message")?.let {
            try {
                val message: JsonObject? =
                    if (it.isEmpty()) null else TapJson.decodeFromString<JsonObject>(it)
                if (message == null) {
                    onFail()
                    return@Handler true
                }
                when (message.getValue("type").jsonPrimitive.content) {
                    RES_MIDDLE_LAYER_INIT_FINISH -> sendConfigInfoMessage()
                    RES_INIT_MESSAGE -> handleInitializeFinishMessage(message)
                    RES_TYPE_LOGIN -> handleLoginResponse(message)
                    RES_RECEIPT_MESSAGE -> handleReceiptMessage(message)
                }
            } catch (_: Exception) {
                onFail()
            }
        }
        true
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activty_tap_login, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Takes the request from the fragment arguments, and uses the saved state only when the
        // arguments have no "request" entry.
        val request = this.arguments.getParcelable<LoginRequest>("request")
            ?: savedInstanceState?.getParcelable("request")
        this.request = request
        activity.bindService(CloudLoginHandler.intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Sets replyTo on every outgoing message, so the service can answer through replyMessenger.
     */
    private fun createMessage(message: String): Message {
        return Message.obtain().apply {
            what = MESSAGE_FROM_CLIENT
            data = Bundle().apply {
                putString("message", message)
            }
            replyTo = replyMessenger
        }
    }

    private fun handleInitializeFinishMessage(element: JsonObject?) {
        try {
            val message: CloudMessage<CloudGameInitializeFinish>? =
                element?.let { TapJson.decodeFromJsonElement<CloudMessage<CloudGameInitializeFinish>>(it) }
            if (message == null) {
                onFail()
                return
            }
            // The cloud client must support one of the login protocol versions of this SDK
            if (message.data == null || !sdkLoginVersions.contains(message.data.cgpn.version)) {
                onFail()
                return
            }
            val request = this.request ?: run {
                onFail()
                return
            }
            // The login payload is built from the stored request. It sends a challenge derived
            // from codeVerifier, not the verifier itself, and records whether the current
            // orientation is landscape.
            val loginMessage = CloudLoginMessage(
                func = "login_taptap",
                id = loginRequestMid,
                data = CloudLoginMessage.Data(
                    clientId = LoginManager.clientId,
                    scopes = request.scopes,
                    state = request.state,
                    versionCode = request.versionCode,
                    isLandscapeOrientation = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    info = request.info,
                    extras = request.trackInfo,
                    responseType = request.responseType,
                    codeChallenge = CodeUtil.getCodeChallenge(request.codeVerifier),
                    codeChallengeMethod = request.codeChallengeMethod
                )
            )
            val messenger = this.messenger ?: run {
                onFail()
                return
            }
            val loginString = TapJson.encodeToString(loginMessage) ?: return
            messenger.send(createMessage(loginString))
        } catch (e: Exception) {
            onFail()
        }
    }

    private fun handleLoginResponse(element: JsonObject?) {
        try {
            val message: CloudMessage<LoginResponse>? =
                element?.let { TapJson.decodeFromJsonElement<CloudMessage<LoginResponse>>(it) }
            if (message == null) {
                onFail()
                return
            }
            // message.data may be null here. After handing off the result, the hosting activity is
            // finished, so no fallback follows a decoded response.
            LoginManager.handleLoginResponse(activity, request, message.data)
            activity.finish()
        } catch (e: Exception) {
            onFail()
        }
    }

    private fun handleReceiptMessage(element: JsonObject?) {
        try {
            val message: CloudMessage<CloudGameReceiptData>? =
                element?.let { TapJson.decodeFromJsonElement<CloudMessage<CloudGameReceiptData>>(it) }
            if (message == null) {
                onFail()
                return
            }
            // Successful receipts and receipts for other ids are ignored. Only a reported failure
            // of the initialize or login request aborts the flow.
            if (message.data != null && !message.data.success && (message.data.id == loginRequestMid || message.data.id == initializeMid)) {
                onFail()
            }
        } catch (e: Exception) {
            onFail()
        }
    }

    /**
     * Web fallback needs the host activity to implement the callback interface. Otherwise a
     * failure has no visible effect.
     */
    private fun onFail() {
        (activity as? LoginActivityImpl.TapLoginActivityCallback)?.fallbackToWeb(request)
    }

    @Throws(RemoteException::class)
    private fun sendConfigInfoMessage() {
        // A missing request becomes empty info and track strings, so initialize can still be sent.
        val config = CloudConfig(
            activity.packageName,
            request?.info ?: "",
            request?.trackInfo ?: "",
            CloudConfig.CPGNData(sdkLoginVersions)
        )
        val message = CloudMessage("initialize", initializeMid, config)

        val messenger = this.messenger ?: return
        val initialMessage = TapJson.encodeToString(message) ?: return
        messenger.send(createMessage(initialMessage))
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the bind from onViewCreated, tying the service connection to the view's lifetime.
        activity.unbindService(connection)
    }

}
