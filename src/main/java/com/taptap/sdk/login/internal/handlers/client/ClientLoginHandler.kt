/*
 * Logs in through an app that answers the authorize action. The handler can serve when the client
 * package resolves that action. Its fragment builds the authorize intent from the LoginRequest in
 * its arguments, starts it for a result from the hosting activity, and turns the result into a
 * LoginResponse for LoginManager. When the client package does not resolve, the fragment uses any
 * app that answers the action, and when no app starts at all it asks the activity to fall back to
 * the web route. The activity finishes once the response has been handed over.
 */
package com.taptap.sdk.login.internal.handlers.client

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.util.CodeUtil

/** Login through the platform's client app. */
class ClientLoginHandler : LoginHandler {

    companion object {
        /**
         * The client package and PhoneLoginHandler both use this action; their intents differ only
         * in the package.
         */
        const val ACTION_AUTHORIZE = "com.taptap.sdk.action.AUTHORIZE"
        const val CLIENT_PACKAGE = "com.taptap"

        /** The authorize intent, for the given app or, with none, any app that answers it. */
        fun authorizeIntent(packageName: String?): Intent = Intent(ACTION_AUTHORIZE).setPackage(packageName)

        /**
         * resolveActivity returns null when no activity matches the intent.
         */
        fun resolves(activity: Activity, intent: Intent) = intent.resolveActivity(activity.packageManager) != null
    }

    override fun canHandle(activity: Activity, request: LoginRequest) =
        resolves(activity, authorizeIntent(CLIENT_PACKAGE))

    override fun getFragment(): Fragment = ClientLoginFragment()
}

/** Starts the authorize intent for a result; the result reaches it through LoginActivityImpl. */
class ClientLoginFragment : Fragment() {
    companion object {
        private const val REQUEST_CODE = 0x7a9
    }

    private val request get() = arguments.getParcelable<LoginRequest>(LoginActivityImpl.PARAM_REQUEST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a request, the fragment starts nothing.
        val request = request ?: return
        // A saved state means the fragment is being recreated, for example after rotation, and the
        // authorize screen was already launched; starting it again would open a second one.
        if (savedInstanceState != null) return
        // The client package comes first; when it does not resolve, PhoneLoginHandler's intent
        // without a package goes out with the same extras.
        val client = ClientLoginHandler.authorizeIntent(ClientLoginHandler.CLIENT_PACKAGE)
        val intent = (if (ClientLoginHandler.resolves(activity, client)) client else PhoneLoginHandler.intent)
            .putExtra("client_id", LoginManager.clientId)
            .putExtra("scope", request.scopes)
            .putExtra("state", request.state)
            .putExtra("version_code", request.versionCode)
            .putExtra("info", request.info)
            .putExtra("extras", request.trackInfo)
            .putExtra("response_type", request.responseType)
            .putExtra("code_challenge", CodeUtil.getCodeChallenge(request.codeVerifier))
            .putExtra("code_challenge_method", request.codeChallengeMethod)
        // Only the code challenge leaves the app; the verifier stays in the request for the token
        // exchange.
        try {
            // If no app takes the intent after all, the activity switches to the web route with
            // the same request, provided it implements TapLoginActivityCallback.
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            (activity as? LoginActivityImpl.TapLoginActivityCallback)?.fallbackToWeb(request)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes come from other launches and are ignored.
        if (requestCode != REQUEST_CODE) return
        // Any result other than RESULT_OK with data, including the user backing out, counts as a
        // cancel, which LoginManager reports through onCancel.
        val response = if (resultCode == Activity.RESULT_OK && data != null) {
            // cancel stays false here; whether the login succeeds is left to LoginManager's error,
            // state and code checks.
            LoginResponse(data.getStringExtra("code"), data.getStringExtra("state"), data.getStringExtra("error"))
        } else {
            LoginResponse(cancel = true)
        }
        LoginManager.handleLoginResponse(activity, request, response)
        // The login activity closes after every handled result; the token exchange carries on in
        // LoginManager without it.
        activity.finish()
    }
}
