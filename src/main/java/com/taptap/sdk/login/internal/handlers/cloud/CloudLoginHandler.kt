/*
 * Decides whether login can go through the cloud gaming service, and supplies the fragment that
 * runs that flow. canHandle only checks whether a bind succeeds, and records the entrance when it
 * does.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.taptap.sdk.login.internal.LoginEntrance
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler

class CloudLoginHandler : LoginHandler {

    companion object {
        /**
         * A new explicit Intent is built on each access. CloudLoginFragment reuses it to bind the
         * same service.
         */
        val intent: Intent
            get() {
                val intent = Intent("com.cloud.taptap.gaming.daemon")
                intent.setPackage("com.cloud.taptap.gaming")
                return intent
            }
    }

    override fun canHandle(activity: Activity, request: LoginRequest): Boolean {
        // Only probes whether the cloud gaming service can be bound
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        // bindService returns false when the service package is missing or cannot be bound. The
        // connection is released right after the check, so the fragment has to bind again for the
        // real flow.
        val bindResult = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)

        if (bindResult) {
            LoginManager.setCurrentLoginEntrance(LoginEntrance.CLOUD)
        }
        activity.unbindService(connection)

        return bindResult
    }

    override fun getFragment(): CloudLoginFragment {
        return CloudLoginFragment()
    }
}
