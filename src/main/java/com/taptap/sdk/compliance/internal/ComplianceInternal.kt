/*
 * Holds what the compliance code shares: logging under one tag, building requests, keeping configs
 * in key-value storage under tap_compliance, and the current user and the game's callback. Configs
 * are kept in two places, in memory through setRealNameConfig and as JSON text through the cache
 * functions, and neither place updates the other.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.request.TapHttpRequest
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil

private const val TAG = "TapCompliance"

/**
 * Written only while TapLogger.enableLog is on.
 */
internal fun logInfo(msg: String) = TapLogger.logi(TAG, msg)

/**
 * Always written, whatever enableLog says.
 */
internal fun logError(msg: String, throwable: Throwable? = null) = TapLogger.loge(TAG, msg, throwable)

internal val netApi = ComplianceNetApi

/** The compliance server's API: each request carries the client id. */
internal object ComplianceNetApi {
    /**
     * The client id is read when the request is built, so a request built before initialize
     * carries the empty default.
     */
    fun get(path: String) = TapHttpRequest("GET", path).addQuery("client_id", TapTapKit.clientId)

    fun post(path: String, body: String) = TapHttpRequest("POST", path, body).addQuery("client_id", TapTapKit.clientId)
}

internal object TapComplianceSettings {
    private const val SP_NAME = "tap_compliance"
    private const val REAL_NAME_CONFIG_KEY = "real_name_config"
    private const val USER_ANTI_CONFIG_KEY = "user_anti_config"

    /**
     * Only setRealNameConfig writes this value; caching to storage leaves it unchanged.
     */
    var realNameConfig: RealNameConfig? = null
        private set

    fun setRealNameConfig(config: RealNameConfig) {
        realNameConfig = config
    }

    fun cacheRealNameConfig(config: RealNameConfig) =
        KVUtil.putString(REAL_NAME_CONFIG_KEY, TapJson.encodeToString(config), SP_NAME)

    /**
     * Null when nothing has been cached under the key.
     */
    fun getCachedRealNameConfig() =
        KVUtil.getString(REAL_NAME_CONFIG_KEY, SP_NAME)?.let { TapJson.decodeFromString<RealNameConfig>(it) }

    fun cacheUserAntiConfig(config: UserAntiConfig) =
        KVUtil.putString(USER_ANTI_CONFIG_KEY, TapJson.encodeToString(config), SP_NAME)

    fun getCachedUserAntiConfig() =
        KVUtil.getString(USER_ANTI_CONFIG_KEY, SP_NAME)?.let { TapJson.decodeFromString<UserAntiConfig>(it) }

    /** The extras that go with notice 1030. */
    fun generateAlertMessage(remainTime: Int, title: String?, description: String?) =
        mapOf("remain_time" to remainTime, "title" to title, "description" to description)
}

internal object TapComplianceInternal {
    /**
     * Volatile because startup and exit write it on the caller's thread, while the identity
     * request and play-log uploads read it on executor threads.
     */
    @Volatile
    var currentUserId: String? = null

    var callback: TapTapComplianceCallback? = null

    fun getUserId() = currentUserId

    /** Hands the code and its extras to the game's callback, on the main thread. */
    fun notifyMessageInternal(code: Int, extras: Map<String, Any?>? = null) = runOnMain {
        // With no callback registered, the code and its extras are dropped.
        callback?.onComplianceResult(code, extras)
    }
}
