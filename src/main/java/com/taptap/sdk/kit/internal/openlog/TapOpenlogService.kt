/*
 * Registered as the OpenLogService, it gives each module a reporter that merges the kit's built-in
 * fields, the caller's params, and the module, version, action and open id into one JSON body.
 * That body is posted to the server on the kit's executor. The open id is shared state: setOpenId
 * writes it and each report reads it when it is made. Failures are only logged and never reach the
 * caller.
 */
package com.taptap.sdk.kit.internal.openlog

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.request.TapHttpRequest
import org.json.JSONObject

/** Sends each business log to the server, off the main thread. */
internal object TapOpenlogService : OpenLogService {
    /**
     * Volatile, so an open id set on one thread is seen by reports made on other threads.
     */
    @Volatile
    private var openId: String? = null

    override fun obtainOpenlog(module: String, version: String) = object : ITapOpenlog {
        override fun reportBusinessLog(action: String, params: Map<String, String>) {
            // Later maps win on duplicate keys: module, version, action and open_id override
            // params of the same name, and params override built-in fields; a null openId still
            // goes in under its key.
            val fields = TapTapKit.builtInFields() + params + mapOf(
                "module" to module, "version" to version, "action" to action, "open_id" to openId
            )
            upload("/openlog/v1/business", JSONObject(fields))
        }
    }

    override fun setOpenId(openId: String?) {
        this.openId = openId
    }

    /** The SDK's one path for logs and events to the server. */
    fun upload(path: String, body: JSONObject) {
        val request = TapHttpRequest("POST", path, body.toString())
        TapTapKit.executor.execute {
            // The lambda returns Unit, which is never null, so any answer that is a JSON object
            // counts as success; retries follow the request's default backoff.
            TapHttpCall(request, TapHttpParser.SdkDefaultParser { Unit }, TapHttpRetry.SdkDefault(request.backoffHandler))
                .enqueueResult()
                .onFailure { TapLogger.loge("TapOpenlog", "upload to $path failed", it) }
        }
    }
}
