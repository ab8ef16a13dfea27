/*
 * Runs one login at a time. loginWithScopes stores the callback, starts a tracking session, builds
 * a PKCE request and opens the login activity. The route's fragment later calls
 * handleLoginResponse, which checks the answer and trades the code for an account on a background
 * thread. The callback is shared state that takeCallback hands out once, so only the first outcome
 * reaches the caller, and a new login replaces any callback still pending. sessionId ties together
 * the tracking events of one login.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.request.TapHttpRequest
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.util.CodeUtil
import org.json.JSONObject
import java.util.UUID

object LoginManager {
    private const val FUNC_NAME = "loginWithScopes"
    /**
     * Sent as versionCode in every login request.
     */
    private const val VERSION_CODE = "4.5.4"

    /**
     * Stays WEB until setCurrentLoginEntrance is called; getLoginType reads it for tracking.
     */
    private var currentLoginEntrance = LoginEntrance.WEB
    private var callback: TapTapCallback<TapTapAccount>? = null
    /**
     * Token results are posted here so that tracking, account storage and the callback all run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A new UUID for each login, kept until the next one, so later failures are tracked under the
     * same session.
     */
    var sessionId = ""
        private set

    val clientId get() = TapTapKit.clientId

    fun setCurrentLoginEntrance(entrance: LoginEntrance) {
        currentLoginEntrance = entrance
    }

    /** The login type that tracking carries. */
    fun getLoginType() = currentLoginEntrance.name.lowercase()

    /** Opens the login screen; the callback hears the account, a failure or a cancel. */
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        this.callback = callback
        sessionId = UUID.randomUUID().toString()
        LoginTracker.trackFuncStart(FUNC_NAME, sessionId)
        // state and the verifier are random for each login; info carries the built-in fields as
        // JSON text, and trackInfo carries the session id that the routes pass on as extras.
        val request = LoginRequest(
            scopes = scopes,
            state = UUID.randomUUID().toString(),
            versionCode = VERSION_CODE,
            info = JSONObject(TapTapKit.builtInFields()).toString(),
            trackInfo = JSONObject().put("session_id", sessionId).toString(),
            responseType = "code",
            codeVerifier = CodeUtil.generateCodeVerifier(),
            codeChallengeMethod = "S256",
        )
        LoginActivityImpl.startLoginActivity(activity, request)
    }

    /**
     * Tracks the failure with the login type and, when the request is known, its scopes joined by
     * commas (["a","b"] gives "a,b"), then gives the exception to the pending callback, if there
     * is one.
     */
    fun notifyFail(request: LoginRequest?, exception: TapTapException) {
        val params = mapOf("login_type" to getLoginType()) +
            (request?.let { mapOf("scopes" to it.scopes.joinToString(",")) } ?: emptyMap())
        LoginTracker.trackFail(FUNC_NAME, sessionId, params, errorMsg = exception.message)
        takeCallback()?.onFail(exception)
    }

    /**
     * Checks run in this order: a missing request or response, a cancel, a reported error, a state
     * other than the one sent, and a missing code; only an answer that passes all of them goes on
     * to the exchange. Example: a response that has both an error and a code fails, because the
     * error is checked first.
     */
    fun handleLoginResponse(activity: Activity, request: LoginRequest?, response: LoginResponse?) {
        val code = response?.code
        when {
            request == null || response == null -> notifyFail(request, TapTapException("login response cannot be null"))
            // A cancel is checked before the error, so a cancelled answer is never reported as a
            // failure.
            response.cancel -> {
                LoginTracker.trackCancel(FUNC_NAME, sessionId)
                takeCallback()?.onCancel()
            }
            response.error != null -> notifyFail(request, TapTapException(response.error))
            // A null state in the response also differs from the request's state and fails here.
            response.state != request.state -> notifyFail(request, TapTapException("state does not match the request"))
            code == null -> notifyFail(request, TapTapException("login response has no code"))
            else -> {
                // trackAuthCode gets the JSON text holding the session, not the bare session id.
                LoginTracker.trackAuthCode(request.trackInfo)
                exchangeToken(request, code)
            }
        }
    }

    /** Trades the code and the verifier for a token at the server, off the main thread. */
    private fun exchangeToken(request: LoginRequest, code: String) {
        // PKCE: the server accepts the code only with the verifier whose SHA-256 challenge was
        // sent at the authorize step.
        val body = JSONObject().put("client_id", clientId).put("grant_type", "authorization_code")
            .put("code", code).put("code_verifier", request.codeVerifier)
        val tokenRequest = TapHttpRequest("POST", "/oauth2/v1/token", body.toString())
        TapTapKit.executor.execute {
            // Blocks the executor thread; the result is posted to the main thread before it is
            // used.
            val result = TapHttpCall.decoding<TapTapAccount>(tokenRequest).enqueueResult()
            mainHandler.post {
                // The account is stored before the caller hears of it, so it is in place when
                // onSuccess runs; on failure only the message is carried into a new
                // TapTapException.
                result.onSuccess { account ->
                    AccountManager.setAccount(account)
                    LoginTracker.trackSuccess(FUNC_NAME, sessionId, mapOf("login_type" to getLoginType()))
                    takeCallback()?.onSuccess(account)
                }.onFailure { notifyFail(request, TapTapException(it.message)) }
            }
        }
    }

    /**
     * Returns the callback and clears the field, so a second outcome for the same login finds null
     * and is dropped.
     */
    private fun takeCallback() = callback.also { callback = null }
}
