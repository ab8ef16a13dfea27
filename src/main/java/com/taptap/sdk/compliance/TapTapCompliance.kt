/*
 * Runs the startup requests strictly one after another: the real-name config, then the identity
 * state, then the user's anti-addiction config. Each request starts only from the success callback
 * of the one before it. Any failed step ends the chain and reports 1200 with the exception message
 * as its description, so neither later steps nor timing run after a failure. exit reverses startup
 * by clearing the timing, the bound user, the upload clock and the user id.
 */
package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.extensions.runAsync
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall

/** The game hears each compliance code here, with its extras. */
fun interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extras: Map<String, Any?>?)
}

/**
 * Play-time compliance: [startup] with the user's id fetches the configs and the user's verified
 * identity, then times the play; the game hears 500 once timing runs, 1200 when a step fails,
 * and the timing's own codes (1030, 1200, 9001). [exit] stops it.
 */
object TapTapCompliance {

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        // Replaces any earlier callback. Codes sent before a callback is registered are dropped,
        // because notifyMessageInternal only calls a callback that is set.
        TapComplianceInternal.callback = callback
    }

    @JvmStatic
    fun startup(userId: String) {
        // Set first, because the identity request and every play-log upload read this id through
        // TapComplianceInternal.getUserId.
        TapComplianceInternal.currentUserId = userId
        ConfigApi.fetchRealNameConfig(step<RealNameConfig> {
            fetchIdentity {
                // The identity is stored before the anti-config request starts, so it is in place
                // by the time timing binds.
                UserModel.updateIdentifyState(it)
                ConfigApi.fetchUserAntiConfig(step<UserAntiConfig> {
                    TimingModel.bind()
                    TapComplianceInternal.notifyMessageInternal(500)
                })
            }
        })
    }

    @JvmStatic
    fun exit() {
        TimingModel.unbind()
        UserModel.unbindUser()
        // With 0, the next user's first upload sends a start_time equal to its end_time, not an
        // interval that reaches back to the previous user.
        PlayLogModel.lastUploadTime = 0
        TapComplianceInternal.currentUserId = null
    }

    /** The user's verified identity: age range and anti-addiction token, in one request. */
    private fun fetchIdentity(next: (IdentityVerifyState) -> Unit) = runAsync {
        // Runs on the executor because enqueueResult blocks the thread and sleeps between retries;
        // both outcomes come back through dispatchMain.
        val request = netApi.get("/real-name/v1/get-identity-state")
            .addQuery("user_identifier", TapComplianceInternal.getUserId())
        TapHttpCall.decoding<IdentityVerifyState>(request).enqueueResult()
            .onSuccess { dispatchMain { next(it) } }
            .onFailure { dispatchMain { fail(TapTapException(it.message)) } }
    }

    /**
     * Adapts a callback-based request to the chain. onCancel keeps the interface's empty default,
     * so a cancelled step neither goes on nor reports.
     */
    private fun <T> step(next: (T) -> Unit) = object : TapTapCallback<T> {
        override fun onSuccess(result: T) = next(result)

        override fun onFail(exception: TapTapException) = fail(exception)
    }

    /**
     * The extras hold the single key description, whose value may be null when the exception has
     * no message.
     */
    private fun fail(exception: TapTapException) =
        TapComplianceInternal.notifyMessageInternal(1200, mapOf("description" to exception.message))
}
