/*
 * Holds what every module reads at run time: the context, the settings copied in at initialize,
 * the engine's platform fields, and one cached thread pool that makes threads as needed and reuses
 * idle ones. builtInFields may hold null values, which the event tracker drops.
 */
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.kit.internal.utils.KVUtil
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

/**
 * What the SDK's modules share: the application context and the settings kept at initialize.
 */
object TapTapKit {
    /**
     * Storage key of the device id. Its first read saves a random UUID under this key, and every
     * later read returns that value.
     */
    private const val DEVICE_ID_KEY = "tapsdk_device_id"

    /**
     * Reading it before a TapTapSdkInitializer.Builder has been made throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * The server address of each region (0 mainland, 1 international). The real addresses are
     * not part of this code: these are placeholders that a deployment, a test or the example sets.
     */
    val serverUrls = arrayOf("https://cn.server.invalid", "https://global.server.invalid")
    var region = 0
    /**
     * A region outside the array falls back to the first address; for example, region 2 uses
     * serverUrls[0].
     */
    val serverUrl get() = serverUrls.getOrNull(region) ?: serverUrls[0]

    var clientId = ""
    var clientToken = ""
    var channel = ""
    var gameVersion = ""
    var autoIAPEventEnabled = false
    var overrideBuiltInParameters = false
    var properties: JSONObject? = null
    var oaidCert = ""
    var extraOptions = emptyList<String>()
    var platform: String? = null
    var platformVersion: String? = null
    var sdkArtifact: String? = null

    /** Runs the SDK's network work off the main thread. */
    val executor = Executors.newCachedThreadPool()

    /** Made once and kept, so it stays the same across starts. */
    val deviceId: String
        get() = KVUtil.getString(DEVICE_ID_KEY)
            ?: UUID.randomUUID().toString().also { KVUtil.putString(DEVICE_ID_KEY, it) }

    /** The fields every event and business log carries. */
    fun builtInFields() = mapOf(
        "client_id" to clientId,
        "device_id" to deviceId,
        "platform" to platform,
        "platform_version" to platformVersion,
        "sdk_artifact" to sdkArtifact,
    )
}
