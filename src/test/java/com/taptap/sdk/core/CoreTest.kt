/*
 * Robolectric tests for core SDK setup, driven through TapTapSdk.init or through TapEngineBridge
 * JSON commands, checking what init keeps in TapTapKit and what reaches the stub HTTP server as
 * business logs and events. Tests wait with awaitMain until the server holds the expected requests
 * before reading them, and event() picks one parsed event body by name.
 */
package com.taptap.sdk.core

import android.app.Activity
import com.android.billingclient.api.SkuDetailsParams
import com.taptap.sdk.awaitMain
import com.taptap.sdk.core.internal.event.iap.lib2plus.SkuDetailsParamsWrapper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.enginebridge.TapEngineBridge
import com.taptap.sdk.startStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own empty server, closed in
     * tearDown.
     */
    private val server = startStubServer()
    private val openlog = "/openlog/v1/business"
    private val events = "/event/v1/log"

    @After
    fun tearDown() = server.close()

    /**
     * Builds a fresh Activity per call and returns the bridge's reply; args is pasted in unquoted,
     * so it must be a JSON object, and {} fits methods without arguments.
     */
    private fun bridge(method: String, args: String = "{}"): String? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return TapEngineBridge.execute(activity, """{"service":"BridgeCoreService","method":"$method","args":$args}""")
    }

    /**
     * Every body needs a type key, since getString runs as the fallback argument even when name
     * exists; first throws if no event has that name.
     */
    private fun event(name: String) =
        server.received(events).map { JSONObject(it.body) }.first { it.optString("name", it.getString("type")) == name }

    @Test
    fun initKeepsTheSettingsAndReportsTheLoginInit() {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(clientId = "cid", clientToken = "token", channel = "store"))
        assertEquals("cid", TapTapKit.clientId)
        assertEquals("store", TapTapKit.channel)
        awaitMain { server.received(openlog).isNotEmpty() }
        val log = JSONObject(server.received(openlog).single().body)
        assertEquals("init", log.getString("action"))
        assertEquals("cid", log.getString("client_id"))
    }

    @Test
    fun initWithoutClientIdShowsTheReason() {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(clientToken = "token"))
        // init returns normally and shows the reason as a toast, which Robolectric records.
        assertEquals("clientId cannot be empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extraOptionReachesTheInitializer() {
        val extra = object : TapTapSdkBaseOptions() {
            // The initializer is expected to keep each extra option as its toString text.
            override fun toString() = """{"moduleName":"extra"}"""
        }
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(clientId = "cid", clientToken = "token"), extra)
        assertEquals(listOf("""{"moduleName":"extra"}"""), TapTapKit.extraOptions)
    }

    @Test
    fun engineBridgeTracksEventsWithUserCommonPropertiesAndDeviceId() {
        // coreOption is JSON inside a string, hence the escaping; its properties value {bad is
        // malformed on purpose, yet the clientId must still be taken and properties left null.
        bridge("init", """{"coreOption":"{\"clientId\":\"cid\",\"clientToken\":\"t\",\"channel\":\"store\",\"properties\":\"{bad\"}"}""")
        assertEquals("cid", TapTapKit.clientId)
        assertNull(TapTapKit.properties)
        bridge("setUserID", """{"userID":"u1"}""")
        bridge("addCommonProperty", """{"key":"level","value":"3"}""")
        // Code 3 is checked at the end as the ja Accept-language header on every event request.
        bridge("updateLanguage", """{"language":3}""")
        bridge("logEvent", """{"name":"start","properties":"{\"score\":9}"}""")
        bridge("userAdd", """{"properties":"{\"coins\":1}"}""")
        bridge("logPurchasedEvent", """{"orderID":"o1","productName":"gem","amount":600,"currencyType":"CNY","paymentMethod":"card"}""")
        bridge("clearUser")
        bridge("logEvent", """{"name":"after"}""")
        val deviceId = bridge("getDeviceId")
        // Four events: start, user_add, purchase and after; the other calls here send none.
        awaitMain { server.received(events).size == 4 }

        // start must merge its own score with the common property, the user id, the init channel
        // and the id getDeviceId returned.
        val start = event("start").getJSONObject("properties")
        assertEquals(9, start.getInt("score"))
        assertEquals("3", start.getString("level"))
        assertEquals("u1", start.getString("user_id"))
        assertEquals("store", start.getString("channel"))
        assertEquals(deviceId, start.getString("device_id"))
        assertEquals(1, event("user_add").getJSONObject("properties").getInt("coins"))
        assertEquals(600, event("purchase").getJSONObject("properties").getInt("amount"))
        assertFalse(event("after").getJSONObject("properties").has("user_id"))
        assertTrue(server.received(events).all { it.headers["Accept-language"] == "ja" })
    }

    @Test
    fun gamePropertiesReplaceBuiltInOnesOnlyWhenAllowed() {
        // Reinitializes once per flag and names each event after the flag; the game's channel
        // property meets the built-in store channel.
        for (allowed in listOf(false, true)) {
            TapTapSdk.init(
                RuntimeEnvironment.getApplication(),
                TapTapSdkOptions(clientId = "cid", clientToken = "t", channel = "store", overrideBuiltInParameters = allowed)
            )
            bridge("logEvent", """{"name":"$allowed","properties":"{\"channel\":\"game\"}"}""")
        }
        awaitMain { server.received(events).size == 2 }
        assertEquals("store", event("false").getJSONObject("properties").getString("channel"))
        assertEquals("game", event("true").getJSONObject("properties").getString("channel"))
    }

    @Test
    fun skuDetailsParamsAreBuiltByReflection() {
        // The wrapper reaches SkuDetailsParams by reflection and returns it untyped, hence the
        // cast; an empty SKU list must give null.
        val params = SkuDetailsParamsWrapper().getSkuDetailsParams("inapp", listOf("a", "b")) as SkuDetailsParams
        assertEquals("inapp", params.skuType)
        assertEquals(listOf("a", "b"), params.skusList)
        assertNull(SkuDetailsParamsWrapper().getSkuDetailsParams("inapp", emptyList()))
    }
}
