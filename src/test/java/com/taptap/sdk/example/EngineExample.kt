/*
 * Drives the bridge the way an engine would: three commands go in order through one Activity, init
 * first, then logEvent and getDeviceId, and each command and its reply are printed. It then waits
 * until the stub server holds at least two requests and prints every request it got, whatever the
 * path.
 */
package com.taptap.sdk.example

import android.app.Activity
import com.taptap.sdk.awaitMain
import com.taptap.sdk.kit.internal.enginebridge.TapEngineBridge
import com.taptap.sdk.startStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The engine's part, run with `mvn -B test -Dtest=EngineExample`: it sends the bridge the JSON
 * commands an engine sends and prints what came back and what the server stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    @Test
    fun run() = startStubServer().use { server ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val commands = listOf(
            """{"service":"BridgeCoreService","method":"init","args":{"coreOption":"{\"clientId\":\"demo-client\",\"clientToken\":\"demo-token\",\"channel\":\"demo\",\"enableLog\":true}"}}""",
            """{"service":"BridgeCoreService","method":"logEvent","args":{"name":"level_up","properties":"{\"level\":2}"}}""",
            """{"service":"BridgeCoreService","method":"getDeviceId","args":{}}""",
        )
        for (command in commands) {
            println("engine -> $command")
            println("engine <- ${TapEngineBridge.execute(activity, command)}")
        }
        awaitMain { server.received.size >= 2 }
        server.received.forEach { println("server got ${it.method} ${it.path} ${it.body}") }
    }
}
