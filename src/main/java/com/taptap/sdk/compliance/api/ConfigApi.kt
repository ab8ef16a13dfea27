/*
 * Fetches the real-name and user anti-addiction configurations on a background task, saves them,
 * and reports them to the caller on the main thread. Each method builds a GET request carrying the
 * user identifier and the current user's anti-addiction token header. It parses the JSON body into
 * the target type and enqueues the call with the default retry policy tied to the request's
 * backoff handler. A successful result is cached for later fallback and applied before the
 * callback. On a server or no-host error, a previously cached copy, when one exists, is applied
 * and delivered as a success instead.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.extensions.runAsync
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.logInfo
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isNoHostError
import com.taptap.sdk.kit.internal.extensions.isServerError
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal object ConfigApi {

    fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>) = runAsync {
        val param = netApi.get("/real-name/v1/get-global-config")
        param.addQuery("user_identifier", TapComplianceInternal.getUserId())
        // When no user is signed in, the header is still added, with an empty value. The builder
        // returned here, not `param`, is what the call and its retry handler use.
        val tokenParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        TapHttpCall(
            tokenParam,
            TapHttpParser.SdkDefaultParser<RealNameConfig> { jsonObject: JsonObject? ->
                var config: RealNameConfig? = null
                // A missing body or a decode exception leaves `config` null. The exception is only
                // logged and is never rethrown to the caller.
                if (jsonObject != null) {
                    try {
                        config = TapJson.json.decodeFromJsonElement<RealNameConfig>(jsonObject)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                config
            },
            TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
        )
            .enqueueResult()
            .apply {
                onSuccess {
                    // The persisted copy is what `getCachedRealNameConfig` returns on a later
                    // failed fetch. `setRealNameConfig` applies the config for the current
                    // session.
                    TapComplianceSettings.cacheRealNameConfig(it)
                    TapComplianceSettings.setRealNameConfig(it)
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }
                onFailure {
                    // The cache is read on the background thread before switching to main, so the
                    // dispatched block only checks the already-loaded value.
                    val cache = TapComplianceSettings.getCachedRealNameConfig()
                    dispatchMain {
                        // Only server and no-host errors fall back to the cache. Any other error
                        // reports a failure even when a cached config exists, as does a server
                        // error with nothing cached.
                        if (cache != null && (it.isServerError() || it.isNoHostError())) {
                            TapComplianceSettings.setRealNameConfig(cache)
                            callback.onSuccess(cache)
                        } else {
                            // If the error has no message, `toString()` turns the null into the
                            // text "null".
                            callback.onFail(TapTapException(it.message.toString()))
                        }
                    }
                }
            }
    }

    fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) = runAsync {
        // the access token itself is not written to the log
        logInfo("fetchUserAntiConfig: token=${if (UserModel.getCurrentUser()?.accessToken != null) "***" else null}")
        val param = netApi.get("/anti-addiction/v1/get-config-by-token")
        param.addQuery("platform", "android")
        param.addQuery("user_identifier", TapComplianceInternal.getUserId())
        val tokenParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        TapHttpCall(
            tokenParam,
            TapHttpParser.SdkDefaultParser<UserAntiConfig> { jsonObject: JsonObject? ->
                var config: UserAntiConfig? = null
                if (jsonObject != null) {
                    try {
                        config = TapJson.json.decodeFromJsonElement<UserAntiConfig>(jsonObject)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                config
            },
            TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
        )
            .enqueueResult()
            .apply {
                onSuccess {
                    TapComplianceSettings.cacheUserAntiConfig(it)
                    // Unlike the real-name path, the fetched config is applied to the user model
                    // rather than to the settings object.
                    UserModel.updateUserAntiConfig(it)
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }
                onFailure {
                    dispatchMain {
                        val cachedUserAntiConfig = TapComplianceSettings.getCachedUserAntiConfig()
                        // Token expiry is checked before the cache fallback, so it takes priority.
                        // It raises internal message 9001 and returns without calling either
                        // `onSuccess` or `onFail`.
                        if (it.isTokenExpired()) {
                            // 用户token过期
                            TapComplianceInternal.notifyMessageInternal(9001)
                            return@dispatchMain
                        }
                        // Falling back updates the user model with the cached config, just as a
                        // fresh fetch would, so later reads see the same state either way.
                        if ((it.isServerError() || it.isNoHostError()) && cachedUserAntiConfig != null) {
                            UserModel.updateUserAntiConfig(cachedUserAntiConfig)
                            callback.onSuccess(cachedUserAntiConfig)
                        } else {
                            // The detail text embeds the whole error object's string form, not
                            // only its message.
                            callback.onFail(TapTapException("fetch user anti config error, detail=$it"))
                        }
                    }
                }
            }
    }
}
