/*
 * Runs a per-user play-time timer on a background HandlerThread, with a TimingHandler on that
 * thread calling back into TimingCallbackImpl. bind replaces any running thread with a new one and
 * posts the first message. unbind stops the thread and drops queued messages. syncTime gets the
 * remaining time, either locally or by uploading the play log, and stores it on the current user
 * before reporting it. The callbacks use that stored value to count down second by second, raise
 * alerts, or stop timing. The handler field and the user in UserModel are the state they share.
 */
package com.taptap.sdk.compliance.model

import android.os.HandlerThread
import android.os.Process
import android.text.TextUtils
import com.taptap.sdk.compliance.TimingCallback
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.logError
import com.taptap.sdk.compliance.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired

internal object TimingModel {

    private var handlerThread: HandlerThread? = null
    /**
     * Tied to handlerThread's looper and null when not bound; every use goes through ?., so
     * messages that would be sent after unbind are silently skipped.
     */
    private var handler: TimingHandler? = null

    var isTiming = false
    private val timingCallback = TimingCallbackImpl()

    /**
     * Passed to TimingHandler at bind, so a change applies from the next bind; countTime also uses
     * it as the window that starts per-second counting, e.g. with 120 a remaining time of 90
     * starts counting and 300 does not.
     */
    var timingInterval = 120

    /**
     * Both branches store the new remaining time on the current user before calling onSuccess, so
     * countDown works from the freshly synced value.
     */
    private fun sendGameTimeToServerSync(callback: TapTapCallback<CheckPlayResult>) {
        val antiConfig = UserModel.getCurrentUserAntiConfig()

        if (
            antiConfig?.antiAddiction?.policyActive == "time_range"
            && antiConfig.antiAddiction?.policyModel == "local"
        ) {
            // Only the second element of the local check is used.
            val result = PlayLogModel.checkPlayableLocally().second
            UserModel.getCurrentUser()?.resetRemainTime(result.remainTime)
            callback.onSuccess(result)
        } else {

            // Only the CheckPlayResult inside the Triple is passed on; the two Boolean flags are
            // ignored here.
            PlayLogModel.uploadPlayLogSync(object :
                TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>> {
                override fun onFail(exception: TapTapException) {
                    callback.onFail(exception)
                }

                override fun onSuccess(result: Triple<Boolean, CheckPlayResult, Boolean>) {
                    UserModel.getCurrentUser()?.resetRemainTime(result.second.remainTime)
                    callback.onSuccess(result.second)
                }

            })
        }
    }

    internal fun syncTime(callback: TapTapCallback<CheckPlayResult>) {
        // Only exceptions thrown synchronously land here; failures reported through onFail go
        // straight to the caller's callback and post no handler message.
        val exception = runCatching {
            sendGameTimeToServerSync(callback)
        }.exceptionOrNull()
        if (exception != null) {
            logInfo("syncTime fail: cause=$exception")
            handler?.apply {
                // The kind of exception decides the message code: 5 when the token has expired,
                // otherwise 6.
                val message = if (isTokenExpired(exception)) {
                    // token过期
                    obtainMessage().apply {
                        what = 5
                    }
                } else {
                    obtainMessage().apply {
                        what = 6
                    }
                }

                sendMessage(message)
            }
        }
    }

    /**
     * Calling unbind first means at most one monitor thread exists at a time; the new handler
     * takes timingInterval as it is at this moment.
     */
    fun bind() = runOnMain{
        unbind()
        HandlerThread(
            "TapComplianceMonitor",
            Process.THREAD_PRIORITY_BACKGROUND
        ).apply {
            start()
            handler = TimingHandler(looper, timingInterval, timingCallback)
            handlerThread = this
        }
        logInfo("bind user: current user=${UserModel.getCurrentUser()}, handler=$handler")
        handler?.apply {
            val message = obtainMessage()
            message.what = 0
            message.arg1 = 1
            sendMessage(message)
        }

        // Set only after the first message is queued, and reset by the unbind call at the start of
        // bind.
        isTiming = true
    }

    fun unbind() {
        logInfo("unbind user: current user=${UserModel.getCurrentUser()}, handler=$handler")
        handlerThread?.apply {
            // quitSafely still delivers messages that are already due; the
            // removeCallbacksAndMessages below clears whatever stays queued on the handler.
            quitSafely()
        }
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
        isTiming = false
    }

    private class TimingCallbackImpl: TimingCallback {
        /**
         * Only posts notification 9001; the thread and handler are not stopped here.
         */
        override fun unbind() {
            TapComplianceInternal.notifyMessageInternal(9001)
        }

        override fun childTimeRunOut() {
            if (UserModel.getCurrentUser() == null) {
                return
            }

            syncTime(object: TapTapCallback<CheckPlayResult> {

                override fun onFail(exception: TapTapException) {
                    logError("syncTime error: cause=${exception.message}", exception)
                }

                override fun onSuccess(result: CheckPlayResult) {
                    // A null remaining time counts as 0, so the alert fires and unbind is
                    // notified; a positive value restarts countTime with no callback.
                    if ((result.remainTime ?: 0) <= 0) {
                        runOnMain {
                            TapComplianceInternal.notifyMessageInternal(
                                1030,
                                TapComplianceSettings.generateAlertMessage(
                                    result.remainTime ?: 0,
                                    result.title,
                                    result.description,
                                )
                            )
                        }
                        this@TimingCallbackImpl.unbind()
                    } else {
                        countTime()
                    }
                }

            })
        }

        override fun syncServerError() {
            logInfo("syncServerError")
            val currentUser = UserModel.getCurrentUser()
            // Without a current user or with an empty access token, the error is logged only:
            // timing keeps running and no notification is sent.
            if (currentUser != null && !TextUtils.isEmpty(currentUser.accessToken)) {
                TimingModel.unbind()
                TapComplianceInternal.notifyMessageInternal(
                    1200,
                    mapOf(
                        "description" to "网络异常，请稍后重试"
                    )
                )
            }
        }

        /**
         * Returns true to signal that counting has ended (no user, or no time left) and false to
         * keep ticking; when the time runs out it posts message 3 first.
         */
        override fun countDown(): Boolean {
            if (UserModel.getCurrentUser() == null) {
                return true
            }

            UserModel.getCurrentUser()?.updateRemainTime(1)
            logInfo("count down, current remain time = ${UserModel.getCurrentUser()?.remainTime}")
            if ((UserModel.getCurrentUser()?.remainTime ?: 0) > 0) {
                return false
            }

            // 倒计时结束
            handler?.apply {
                val message = obtainMessage()
                message.what = 3
                sendMessage(message)
            }
            return true
        }

        override fun countTime(callback: TapTapCallback<Boolean>?) {
            logInfo("execute countTime: current user=${UserModel.getCurrentUser()}")
            if (UserModel.getCurrentUser() == null) {
                // 已经退出登录
                return
            }

            syncTime(object: TapTapCallback<CheckPlayResult> {

                override fun onFail(exception: TapTapException) {
                    logInfo("countTime fail: cause=$exception")
                    callback?.onFail(exception)
                }

                override fun onSuccess(result: CheckPlayResult) {
                    logInfo("countTime success: result=$result")

                    // A null remaining time is never in the range. With an interval of 120: 60
                    // posts message 1 after 1000 ms and reports false; 300 posts nothing and
                    // reports true; 0 raises the 1030 alert and reports true.
                    if (result.remainTime in 1..timingInterval) {
                        logInfo("count down, current remain time = ${result.remainTime}")
                        handler?.apply {
                            val message = obtainMessage()
                            message.what = 1
                            sendMessageDelayed(message, 1000)
                        }
                        callback?.onSuccess(false)
                        return
                    }
                    if ((result.remainTime ?: 0) <= 0) {
                        // The alert always passes 0 as the remaining time, since this branch is
                        // only reached when the value is null or at most 0.
                        runOnMain {
                            logInfo("count down over, PERIOD_RESTRICT")
                            TapComplianceInternal.notifyMessageInternal(
                                1030,
                                TapComplianceSettings.generateAlertMessage(
                                    0,
                                    result.title,
                                    result.description,
                                )
                            )
                        }
                    }

                    callback?.onSuccess(true)
                }

            })
        }

    }
}
