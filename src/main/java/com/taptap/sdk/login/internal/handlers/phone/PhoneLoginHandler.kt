/*
 * Reuses the client route's fragment, but its intent names no package, so canHandle holds whenever
 * any installed app resolves the authorize action.
 */
package com.taptap.sdk.login.internal.handlers.phone

import android.app.Activity
import android.app.Fragment
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.handlers.client.ClientLoginFragment
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler

/**
 * Login through an edition of the client app that the phone carries under another package: any
 * app that answers the authorize intent. The flow is the client app's.
 */
object PhoneLoginHandler : LoginHandler {
    /**
     * A getter, so each read builds a new intent, and extras added by a caller never change a
     * shared one.
     */
    val intent get() = ClientLoginHandler.authorizeIntent(null)

    override fun canHandle(activity: Activity, request: LoginRequest) = ClientLoginHandler.resolves(activity, intent)

    override fun getFragment(): Fragment = ClientLoginFragment()
}
