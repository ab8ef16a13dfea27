/*
 * Drives the login screen by choosing a login fragment for the request carried in the activity's
 * intent and attaching it under one shared tag. onCreate asks each handler in array order whether
 * it can handle the request. The first match sets the login entrance, adds the login type to the
 * request's tracking JSON, attaches the handler's fragment and records a login start. If no
 * handler matches or a handler throws, the web fragment is used instead. A missing request reports
 * failure and closes the activity. Result and back-press callbacks reach the attached fragment by
 * looking it up under that tag.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginHandler
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.handlers.web.WebHandler
import com.taptap.sdk.login.internal.handlers.web.WebLoginFragment
import com.taptap.sdk.login.ui.TapTapLoginActivity
import org.json.JSONObject

class LoginActivityImpl {
    /**
     * Order is priority: the first handler whose canHandle returns true wins, so reordering
     * changes which login path is tried first.
     */
    private val loginHandlers = arrayOf<LoginHandler>(CloudLoginHandler(), ClientLoginHandler(), PhoneLoginHandler)
    /**
     * Used only when no handler in loginHandlers takes the request.
     */
    private val webHandler = WebHandler()

    companion object {
        const val FRAGMENT_TAG = "login_fragment"
        const val PARAM_REQUEST = "request"

        // The request travels as a parcelable extra under PARAM_REQUEST, which onCreate reads
        // back.
        fun startLoginActivity(context: Context, request: LoginRequest) {
            val intent = Intent(context, TapTapLoginActivity::class.java)
            intent.putExtra(PARAM_REQUEST, request)
            context.startActivity(intent)
        }
    }

    /**
     * Removing any fragment under FRAGMENT_TAG in the same transaction leaves exactly one login
     * fragment. That fragment may be one a handler already attached before failing.
     */
    fun fallbackToWeb(activity: Activity, request: LoginRequest?) {
        request?.let {
            LoginManager.setCurrentLoginEntrance(LoginEntrance.WEB)
            // trackInfo must be a JSON object string, and the login type is added before the
            // request is bundled so the fragment receives the tagged copy.
            val trackInfo = JSONObject(request.trackInfo)
            trackInfo.put("tapsdk_login_type", LoginManager.getLoginType())
            request.trackInfo = trackInfo.toString()
            val transaction = activity.fragmentManager.beginTransaction()
            val oldFragment = activity.fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            oldFragment?.let {
                transaction.remove(it)
            }
            val fragmentBundle = Bundle().apply {
                putParcelable(PARAM_REQUEST, request)
            }
            val fragment = webHandler.fragment
            fragment.arguments = fragmentBundle
            transaction.add(android.R.id.content, fragment, FRAGMENT_TAG)
            transaction.commit()
            LoginTracker.trackLoginStart(
                "loginWithScopes", LoginManager.sessionId, mapOf(
                    "login_type" to LoginManager.getLoginType(),
                    "scopes" to request.scopes.joinToString(separator = ",")
                )
            )
        } ?: run {
            LoginManager.notifyFail(null, TapTapException("request cannot be null"))
            activity.finish()
        }
    }

    /**
     * Forwards the result to the attached login fragment, whichever handler supplied it, and does
     * nothing if none is attached.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val fragment = activity.fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun onBackPressed(activity: Activity) {
        val fragment = activity.fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        // Only the web fragment gets back-press handling; other fragments receive nothing from
        // here.
        if (fragment is WebLoginFragment) {
            fragment.onBackPressed()
        }
    }

    fun onCreate(activity: Activity) {
        val loginRequest = activity.intent.getParcelableExtra<LoginRequest>(PARAM_REQUEST)
        // Bind fragment
        if (loginRequest != null) {
            try {
                loginHandlers.forEach { handler ->
                    if (handler.canHandle(activity, loginRequest)) {
                        // PhoneLoginHandler is reported as CLIENT like ClientLoginHandler, and the
                        // else branch covers any other handler type.
                        LoginManager.setCurrentLoginEntrance(
                            when (handler) {
                                is CloudLoginHandler -> {
                                    LoginEntrance.CLOUD
                                }
                                is ClientLoginHandler, is PhoneLoginHandler -> {
                                    LoginEntrance.CLIENT
                                }
                                else -> {
                                    LoginEntrance.WEB
                                }
                            }
                        )
                        // For example {"k":1} becomes {"k":1,"tapsdk_login_type":<current type>};
                        // invalid JSON throws here and is caught below, which sends the flow to
                        // the web fallback.
                        val trackInfo = JSONObject(loginRequest.trackInfo)
                        trackInfo.put("tapsdk_login_type", LoginManager.getLoginType())
                        loginRequest.trackInfo = trackInfo.toString()
                        val fragmentBundle = Bundle().apply {
                            putParcelable(PARAM_REQUEST, loginRequest)
                        }

                        val transaction = activity.fragmentManager.beginTransaction()
                        val fragment = handler.fragment
                        fragment.arguments = fragmentBundle
                        // The fragment fills the activity's root content view, and the tag is what
                        // the other methods use to find it.
                        transaction.add(android.R.id.content, fragment, FRAGMENT_TAG)
                        transaction.commit()

                        LoginTracker.trackLoginStart(
                            "loginWithScopes", LoginManager.sessionId, mapOf(
                                "login_type" to LoginManager.getLoginType(),
                                "scopes" to loginRequest.scopes.joinToString(separator = ",")
                            )
                        )
                        // forEach is inline, so this return leaves onCreate and skips the web
                        // fallback.
                        return
                    }
                }
            } catch (e: Exception) {
                TapLogger.loge("TapLoginLog", "login handler error", e)
            }
            // Reached only when no handler could handle the request or one threw an exception.
            fallbackToWeb(activity, loginRequest)
        } else {
            // Without a request no fragment can be built, so the failure is reported and the
            // activity ends.
            LoginManager.notifyFail(null, TapTapException("request cannot be null"))
            activity.finish()
        }
    }


    interface TapLoginActivityCallback {
        /**
         * Lets a caller request the web path with the current request, which may be null.
         */
        fun fallbackToWeb(request: LoginRequest?)
    }
}
