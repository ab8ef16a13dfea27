/*
 * Turns a server answer's text into a typed result: SdkDefaultParser takes the top-level object's
 * "data" field, and a missing or non-object field reaches the lambda as null.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

interface TapHttpParser<T> {
    fun parse(body: String): T

    /** Hands the lambda the "data" object of the answer; a null from it is a failure. */
    class SdkDefaultParser<T>(private val convert: (JsonObject?) -> T?) : TapHttpParser<T> {
        override fun parse(body: String): T {
            // Text that is not JSON, or not an object at the top level, throws here before convert
            // runs.
            val data = TapJson.json.parseToJsonElement(body).jsonObject["data"] as? JsonObject
            return convert(data) ?: throw TapTapException("unexpected answer: $body")
        }
    }
}
