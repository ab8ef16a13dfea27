/*
 * Sets up and drives Robolectric tests: one helper points the kit's region 0 at a new StubServer
 * with the test application as its context, and the other runs the paused main looper while
 * background work completes.
 */
package com.taptap.sdk

import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.stubs.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A server stand-in that the kit's region 0 points at, with the test's application as context. */
fun startStubServer() = StubServer().also {
    TapTapKit.context = RuntimeEnvironment.getApplication()
    TapTapKit.region = 0
    TapTapKit.serverUrls[0] = it.url
}

/** Runs the main looper until [done] holds, while the SDK's background threads work. */
fun awaitMain(done: () -> Boolean) {
    // At most 1000 rounds with 10 ms sleeps, about ten seconds, before the wait fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
