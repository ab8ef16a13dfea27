/*
 * Runs the timing steps as messages on the given looper, so every TimingCallback call happens on
 * that looper's thread. Messages 0 and 1 post themselves again, so each loop keeps running until
 * its callback answers that it should stop.
 */
package com.taptap.sdk.compliance.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taptap.sdk.compliance.TimingCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * 0 syncs, again every [interval] seconds while the sync says so; 1 ticks each second until the
 * count-down stops; 3 the time ran out; 5 the token expired; 6 the server failed.
 */
internal class TimingHandler(looper: Looper, private val interval: Int, private val callback: TimingCallback) :
    Handler(looper) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 -> callback.countTime(object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    // interval is in seconds: with 60, the next sync is posted 60,000 ms later. A
                    // false result, or an onFail, ends the sync loop until another 0 is sent.
                    if (result) sendEmptyMessageDelayed(0, interval * 1000L)
                }

                override fun onFail(exception: TapTapException) {}
            })
            // A false from countDown posts the next tick in 1000 ms; a true ends the ticking.
            1 -> if (!callback.countDown()) sendEmptyMessageDelayed(1, 1000)
            3 -> callback.childTimeRunOut()
            5 -> callback.unbind()
            6 -> callback.syncServerError()
        }
    }
}
