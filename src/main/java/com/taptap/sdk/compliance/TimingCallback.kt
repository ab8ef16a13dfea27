/*
 * Actions that TimingHandler runs per message: countTime on 0, countDown on 1, childTimeRunOut on
 * 3, unbind on 5 and syncServerError on 6.
 */
package com.taptap.sdk.compliance

import com.taptap.sdk.kit.internal.callback.TapTapCallback

/** What TimingHandler's messages run. */
internal interface TimingCallback {
    fun unbind()

    fun childTimeRunOut()

    fun syncServerError()

    /** True when counting should stop. */
    fun countDown(): Boolean

    /** Syncs the play time; the callback hears whether syncing should go on. */
    fun countTime(callback: TapTapCallback<Boolean>? = null)
}
