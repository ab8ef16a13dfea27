/*
 * Logs in through the server's authorize page in a WebView. The fragment builds the authorize URL
 * from the LoginRequest in its arguments, loads it, and watches for navigation to the redirect
 * URI, whose query gives the code, state or error. That redirect, and a back press on the first
 * page, both end the login by handing a LoginResponse to LoginManager and closing the activity.
 */
package com.taptap.sdk.login.internal.handlers.web

import android.app.Activity
import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.util.CodeUtil

/** Login on the server's authorize page; it can always serve. */
class WebHandler : LoginHandler {
    override fun canHandle(activity: Activity, request: LoginRequest) = true

    override fun getFragment(): Fragment = WebLoginFragment()
}

class WebLoginFragment : Fragment() {
    companion object {
        /**
         * Caught in shouldOverrideUrlLoading rather than loaded, so no app needs to handle this
         * scheme.
         */
        const val REDIRECT_URI = "tapsdk://authorize"
    }

    /**
     * Kept for onBackPressed; null until onCreateView has built it, and it stays null when there
     * was no request.
     */
    private var webView: WebView? = null

    private val request get() = arguments.getParcelable<LoginRequest>(LoginActivityImpl.PARAM_REQUEST)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val request = request ?: return null
        // Uri.Builder encodes each value; scopes are joined by commas, only the challenge is sent,
        // and lang follows the SDK's language setting.
        val url = Uri.parse(TapTapKit.serverUrl + "/oauth2/v1/authorize").buildUpon()
            .appendQueryParameter("client_id", LoginManager.clientId)
            .appendQueryParameter("response_type", request.responseType)
            .appendQueryParameter("scope", request.scopes.joinToString(","))
            .appendQueryParameter("state", request.state)
            .appendQueryParameter("code_challenge", CodeUtil.getCodeChallenge(request.codeVerifier))
            .appendQueryParameter("code_challenge_method", request.codeChallengeMethod)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("lang", TapLocalizeUtil.getLanguageTag())
            .build()
        return WebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                @Deprecated("The request form calls this one on every API level")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning false lets the WebView load every other URL itself, including
                    // links within the login page.
                    if (!url.startsWith(REDIRECT_URI)) return false
                    val uri = Uri.parse(url)
                    finish(LoginResponse(uri.getQueryParameter("code"), uri.getQueryParameter("state"), uri.getQueryParameter("error")))
                    // Returning true keeps the WebView from trying to load the custom scheme.
                    return true
                }
            }
            loadUrl(url.toString())
            webView = this
        }
    }

    /** Back goes back in the page, or cancels the login on the first one. */
    fun onBackPressed() {
        val webView = webView
        // When there is no WebView, or it is on the first page, back becomes a cancel, which
        // LoginManager reports through onCancel.
        if (webView != null && webView.canGoBack()) webView.goBack() else finish(LoginResponse(cancel = true))
    }

    private fun finish(response: LoginResponse) {
        // Both ways the web login ends come here: the answer goes to LoginManager first, then the
        // activity closes.
        LoginManager.handleLoginResponse(activity, request, response)
        activity.finish()
    }
}
