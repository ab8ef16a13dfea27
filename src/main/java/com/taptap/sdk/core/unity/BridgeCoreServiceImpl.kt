/*
 * Serves the engine's core calls by forwarding them to TapTapSdk, TapTapKit and TapEventTracker.
 * Properties arrive as JSON text and are parsed leniently, so bad JSON becomes an empty object
 * instead of an error. A null key or value is ignored, except where org.json's put with a null
 * value removes the key.
 */
package com.taptap.sdk.core.unity

import android.app.Activity
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.internal.event.TapEventTracker
import com.taptap.sdk.core.unity.config.CoreInitConfig
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import org.json.JSONObject

internal object BridgeCoreServiceImpl : BridgeCoreService {

    override fun init(activity: Activity?, coreOption: String?, otherOptions: Array<String>?) {
        // A null option skips decoding and falls into the error branch below.
        val config = coreOption?.let { TapJson.decodeFromString<CoreInitConfig>(it) }
        if (activity == null || config == null) {
            TapLogger.loge("BridgeCoreService", "init needs an activity and a core option")
            return
        }
        // Null extra options become an empty array.
        TapTapSdk.init(activity, config.convertToTapTapSdkOptions(), otherOptions ?: emptyArray())
    }

    override fun setPlatformAndVersion(platform: String?, version: String?) {
        TapTapKit.platform = platform
        TapTapKit.platformVersion = version
    }

    /**
     * An unknown language number falls back to AUTO.
     */
    override fun updateLanguage(language: Int) = TapTapSdk.setPreferredLanguage(TapTapLanguage.from(language))

    /**
     * Each property call uploads at once, labelled with its type; kit and common properties are
     * not merged in.
     */
    override fun userInitialize(properties: String?) = TapEventTracker.logProperties("user_initialize", properties)

    override fun userAdd(properties: String?) = TapEventTracker.logProperties("user_add", properties)

    override fun userUpdate(properties: String?) = TapEventTracker.logProperties("user_update", properties)

    override fun deviceInitialize(properties: String?) = TapEventTracker.logProperties("device_initialize", properties)

    override fun deviceAdd(properties: String?) = TapEventTracker.logProperties("device_add", properties)

    override fun deviceUpdate(properties: String?) = TapEventTracker.logProperties("device_update", properties)

    override fun logEvent(name: String?, properties: String?) = TapEventTracker.logEvent(name, properties)

    /** The properties, where given, update the user's. */
    override fun setUserID(userID: String?, properties: String?) {
        // The id is set first, so the update event already carries the new user_id.
        setUserID(userID)
        properties?.let { userUpdate(it) }
    }

    override fun setUserID(userID: String?) {
        TapEventTracker.userId = userID
    }

    /**
     * Clears only the id sent with later events; common properties stay.
     */
    override fun clearUser() = setUserID(null)

    override fun addCommonProperties(properties: String?) {
        // Text that does not parse adds nothing.
        TapEventTracker.addCommonProperties(TapEventTracker.parse(properties))
    }

    override fun addCommonProperty(key: String?, value: String?) {
        // A null key is ignored. A null value adds nothing, because org.json's put with null
        // removes the key.
        key?.let { TapEventTracker.addCommonProperties(JSONObject().put(it, value)) }
    }

    /**
     * Null means every key.
     */
    override fun clearAllCommonProperties() = TapEventTracker.removeCommonProperties(null)

    /**
     * A null array becomes an empty list, which clears nothing, unlike clearAllCommonProperties.
     */
    override fun clearCommonProperties(keys: Array<String>?) = TapEventTracker.removeCommonProperties(keys?.asList() ?: emptyList())

    /**
     * A null key gives an empty list, so nothing is removed.
     */
    override fun clearCommonProperty(key: String?) = TapEventTracker.removeCommonProperties(listOfNotNull(key))

    /**
     * The first read creates and stores the id; later reads return the stored one.
     */
    override fun getDeviceId(): String? = TapTapKit.deviceId

    override fun logPurchasedEvent(
        orderID: String?, productName: String?, amount: Long, currencyType: String?, paymentMethod: String?, properties: String?
    ) {
        // The fixed purchase keys overwrite same-named game properties, and a null value among
        // them removes that key instead.
        val purchase = TapEventTracker.parse(properties)
            .put("order_id", orderID).put("product_name", productName).put("amount", amount)
            .put("currency_type", currencyType).put("payment_method", paymentMethod)
        // Turned back into text because logEvent takes JSON text, which it parses again.
        TapEventTracker.logEvent("purchase", purchase.toString())
    }

    override fun setSDKArtifact(artifact: String?) {
        TapTapKit.sdkArtifact = artifact
    }
}
