/*
 * Writes SDK logs to Android's log. Info lines depend on a switch; errors are always written.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    /** Switched by enableLog at initialize; errors are always written. */
    var enableLog = false

    fun logi(tag: String, msg: String) {
        if (enableLog) Log.i(tag, msg)
    }

    /**
     * The defaults let a caller pass only a message.
     */
    fun loge(tag: String = "TapSDK", msg: String = "", throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
