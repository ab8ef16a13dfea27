/*
 * Builds login tracking events and passes them to an open-log reporter that is fetched lazily from
 * the service manager. Every track method except trackAuthCode puts func_name (and, in all but
 * trackInit, session_id) into one map. It then merges any extra fields, encodes the map as JSON,
 * and sends that text under a single "args" key to reportBizLog with a fixed action name. If
 * encoding throws, the exception is logged and "json convert error" is sent instead.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.encodeToString

internal object LoginTracker {

    /**
     * Resolved on first use, so the service lookup runs only when the first event is reported.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Obtained once; if this is null, every later event is only written to the local log and never
     * reported.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        openLogService.obtainOpenlog("TapLogin", "4.5.4")
    }

    init {
        // Referencing the object here makes it initialize as soon as LoginTracker is first
        // accessed.
        val component = ServiceManagerComponent
    }

    /**
     * Base method called by other tracking methods
     */
    private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
        // The local log line comes before the null check, so events still appear here when no
        // reporter exists.
        TapLogger.logi("TapLoginLog", "reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(action, params)
    }

    internal fun trackAuthCode(ctxString: String) {
        // Unlike the other events, ctx is sent as its own field and is not wrapped in JSON args.
        val params = mapOf(
            "ctx" to ctxString,
        )
        reportBizLog("authorizationCodeSuccess", params)
    }

    internal fun trackCancel(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        // Merged after the base keys, so a caller entry named func_name or session_id overwrites
        // them.
        bizArgs.putAll(params)
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        // For example, trackCancel("login", "s1") sends args =
        // {"func_name":"login","session_id":"s1"}.
        val finalParams = mapOf<String, String>("args" to (bizArgsStr ?: "json convert error"))
        reportBizLog("cancel", finalParams)
    }

    internal fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        bizArgs.putAll(params)
        // Error fields are added after the caller params, so they override same-named keys; a null
        // argument leaves its key out.
        if (errorCode != null) {
            bizArgs["error_code"] = errorCode.toString()
        }
        if (errorMsg != null) {
            bizArgs["error_msg"] = errorMsg
        }
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        val finalParams = mapOf<String, String>("args" to (bizArgsStr ?: "json convert error"))
        reportBizLog("fail", finalParams)
    }

    /**
     * Takes no extra params, so args holds exactly func_name and session_id.
     */
    internal fun trackFuncStart(funcName: String, sessionId: String) {
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        val finalParams = mapOf<String, String>("args" to (bizArgsStr ?: "json convert error"))
        reportBizLog("start", finalParams)
    }

    /**
     * TapLogin about tracking parameters
     */
    internal fun trackInit() {
        // Carries no session id because it is not tied to a login session.
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to "init"
        )
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        val finalParams = mapOf("args" to (bizArgsStr ?: "json convert error"))
        reportBizLog("init", finalParams)
    }

    internal fun trackLoginStart(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        bizArgs.putAll(params)
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        val finalParams = mapOf("args" to (bizArgsStr ?: "json convert error"))
        // Same payload shape as trackSuccess; only the action name tells the two events apart.
        reportBizLog("loginStart", finalParams)
    }

    internal fun trackSuccess(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val bizArgs = mutableMapOf<String, String>(
            "func_name" to funcName,
            "session_id" to sessionId
        )
        bizArgs.putAll(params)
        val bizArgsStr = try {
            TapJson.json.encodeToString<Map<String, String>>(bizArgs)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", throwable = ex)
            null
        }
        val finalParams = mapOf("args" to (bizArgsStr ?: "json convert error"))
        reportBizLog("success", finalParams)
    }
}
