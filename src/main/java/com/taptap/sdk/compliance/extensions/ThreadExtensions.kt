/*
 * Moves work between the kit's shared executor and the main looper. Network calls go out through
 * runAsync, and results come back to the main thread through dispatchMain or runOnMain.
 */
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * One handler bound to the main looper, shared by every post in this file.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/** Runs off the main thread. */
internal fun runAsync(block: () -> Unit) = TapTapKit.executor.execute(block)

/** Posts to the main thread. */
internal fun dispatchMain(block: () -> Unit) {
    mainHandler.post(block)
}

/** Runs at once on the main thread, else posts there. */
internal fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else dispatchMain(block)
}
