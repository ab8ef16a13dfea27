/*
 * Gives the SDK one shared Json instance, which skips fields the classes do not declare, and
 * wrappers that turn any encode or decode exception into a logged null, so callers check for null
 * instead of catching.
 */
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/** The SDK's Json; the helpers log a failure and return null. */
object TapJson {
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Inline and reified so the serializer for T is found at each call site; a public inline
     * function may only use public members, which is why json is public.
     */
    inline fun <reified T> encodeToString(value: T): String? = try {
        json.encodeToString(value)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }

    inline fun <reified T> decodeFromString(text: String): T? = try {
        json.decodeFromString<T>(text)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }

    inline fun <reified T> decodeFromJsonElement(element: JsonElement): T? = try {
        json.decodeFromJsonElement<T>(element)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}
