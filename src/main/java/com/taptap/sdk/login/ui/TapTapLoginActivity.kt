/*
 * Forwards the activity's creation, results, back presses and the client route's web fallback to
 * the one LoginActivityImpl it owns; the impl is the only state it keeps.
 */
package com.taptap.sdk.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.bean.LoginRequest

/** The login screen: LoginActivityImpl does its work. */
class TapTapLoginActivity : Activity(), LoginActivityImpl.TapLoginActivityCallback {
    private val impl = LoginActivityImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        impl.onCreate(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The impl gets every result, including ones meant for the client route's fragment.
        impl.onActivityResult(this, requestCode, resultCode, data)
    }

    @Deprecated("Back reaches the login's web page")
    override fun onBackPressed() {
        impl.onBackPressed(this)
    }

    /**
     * ClientLoginFragment calls this when no app takes the authorize intent.
     */
    override fun fallbackToWeb(request: LoginRequest?) {
        impl.fallbackToWeb(this, request)
    }
}
