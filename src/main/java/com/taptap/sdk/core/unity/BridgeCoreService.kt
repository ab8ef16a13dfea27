/*
 * Declares the calls an engine bridge can make into the core SDK. The interface extends
 * IEngineBridgeService and carries an EngineBridgeService name, each method an EngineBridgeMethod
 * name, and each argument an EngineBridgeParams key; these strings, not the Kotlin names, are what
 * callers address. Structured data such as properties and options crosses as String or
 * Array<String>, not as typed objects, and most parameters are nullable with null defaults. Only
 * getDeviceId returns a value; the rest return nothing, and logPurchasedEvent defaults its amount
 * to -1L when none is given.
 */
package com.taptap.sdk.core.unity

import android.app.Activity
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService

/**
 * This service name and the method and parameter names below act as keys for the bridge, so
 * renaming any string changes what callers must send.
 */
@EngineBridgeService("BridgeCoreService")
internal interface BridgeCoreService : IEngineBridgeService {

    /**
     * The activity has no EngineBridgeParams key, while coreOption and otherOptions do.
     */
    @EngineBridgeMethod("init")
    fun init(activity: Activity?, @EngineBridgeParams("coreOption") coreOption: String?, @EngineBridgeParams("otherOptions") otherOptions: Array<String>?)

    @EngineBridgeMethod("setPlatformAndVersion")
    fun setPlatformAndVersion(@EngineBridgeParams("platform") platform: String?, @EngineBridgeParams("version") version: String?)

    /**
     * Language crosses the bridge as an Int, not as a string code.
     */
    @EngineBridgeMethod("updateLanguage")
    fun updateLanguage(@EngineBridgeParams("language") language: Int)

    /**
     * Each user and device call takes its properties as a single string, defaulting to null.
     */
    @EngineBridgeMethod("userInitialize")
    fun userInitialize(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("userAdd")
    fun userAdd(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("userUpdate")
    fun userUpdate(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("deviceInitialize")
    fun deviceInitialize(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("deviceAdd")
    fun deviceAdd(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("deviceUpdate")
    fun deviceUpdate(@EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("logEvent")
    fun logEvent(@EngineBridgeParams("name") name: String?, @EngineBridgeParams("properties") properties: String? = null)

    /**
     * Both setUserID overloads register under the same bridge name and differ only in whether
     * properties is passed.
     */
    @EngineBridgeMethod("setUserID")
    fun setUserID(@EngineBridgeParams("userID") userID: String?, @EngineBridgeParams("properties") properties: String? = null)

    @EngineBridgeMethod("setUserID")
    fun setUserID(@EngineBridgeParams("userID") userID: String?)

    @EngineBridgeMethod("clearUser")
    fun clearUser()

    @EngineBridgeMethod("addCommonProperties")
    fun addCommonProperties(@EngineBridgeParams("properties") properties: String? = null)

    /**
     * Key and value both default to null, so either may be left out.
     */
    @EngineBridgeMethod("addCommonProperty")
    fun addCommonProperty(@EngineBridgeParams("key") key: String? = null, @EngineBridgeParams("value") value: String? = null)

    @EngineBridgeMethod("clearAllCommonProperties")
    fun clearAllCommonProperties()

    /**
     * Takes an array of keys, while clearCommonProperty takes one key and clearAllCommonProperties
     * takes none.
     */
    @EngineBridgeMethod("clearCommonProperties")
    fun clearCommonProperties(@EngineBridgeParams("keys") keys: Array<String>? = null)

    @EngineBridgeMethod("clearCommonProperty")
    fun clearCommonProperty(@EngineBridgeParams("key") key: String? = null)

    /**
     * The only method here that returns a value to the bridge, and it may be null.
     */
    @EngineBridgeMethod("getDeviceId")
    fun getDeviceId(): String?

    @EngineBridgeMethod("logPurchasedEvent")
    fun logPurchasedEvent(@EngineBridgeParams("orderID") orderID: String? = null, @EngineBridgeParams("productName") productName: String? = null, @EngineBridgeParams("amount") amount: Long = -1L, @EngineBridgeParams("currencyType") currencyType: String? = null, @EngineBridgeParams("paymentMethod") paymentMethod: String? = null, @EngineBridgeParams("properties") properties: String? = null)

    /**
     * Takes a single artifact string, which may be null.
     */
    @EngineBridgeMethod("setSDKArtifact")
    fun setSDKArtifact(@EngineBridgeParams("artifact") artifact: String?)
}
