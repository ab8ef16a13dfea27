/*
 * Runs an engine command by reflection: it finds the registered service whose class carries the
 * command's service name, then the annotated method, then fills each parameter from the args by
 * its annotated name. Any exception along the way is logged, and null is returned.
 */
package com.taptap.sdk.kit.internal.enginebridge

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.lang.reflect.Method

/**
 * What the engine calls: a command such as
 * {"service":"BridgeCoreService","method":"logEvent","args":{"name":"start"}}
 * runs the method of that name on the registered service; its return value comes back as text.
 */
object TapEngineBridge {

    @JvmStatic
    fun execute(activity: Activity?, command: String): String? = try {
        // A command that is not a JSON object throws ClassCastException, which the catch below
        // handles.
        val json = TapJson.json.parseToJsonElement(command) as JsonObject
        val serviceName = json.getValue("service").jsonPrimitive.content
        val methodName = json.getValue("method").jsonPrimitive.content
        val args = json["args"] as? JsonObject ?: JsonObject(emptyMap())
        // first throws NoSuchElementException when no service carries that name.
        val (type, service) = ServiceManager.services.entries.first { (type, _) ->
            type.getAnnotation(EngineBridgeService::class.java)?.value == serviceName
        }
        // Given setUserID(userID) and setUserID(userID, properties), args {"userID":"u"} pick the
        // one-parameter method and args with both keys pick the two-parameter one. When no
        // candidate's names are all given, the first candidate is used; when there are no
        // candidates, first throws.
        val candidates = type.methods.filter {
            it.getAnnotation(EngineBridgeMethod::class.java)?.value == methodName
        }
        // Of methods sharing a name, the one with the most parameters that the command all gives.
        val method = candidates.filter { names(it).all(args::containsKey) }.maxByOrNull { names(it).size }
            ?: candidates.first()
        val values = method.parameters.map { parameter ->
            val name = parameter.getAnnotation(EngineBridgeParams::class.java)?.value
            // A parameter without a name gets the activity only if its type is an Activity; any
            // other gets null.
            if (name == null) {
                activity.takeIf { Activity::class.java.isAssignableFrom(parameter.type) }
            } else {
                // A missing arg passes null, which makes invoke throw for a primitive parameter.
                args[name]?.let { convert(it, parameter.type) }
            }
        }
        // A method that returns nothing gives null.
        method.invoke(service, *values.toTypedArray())?.toString()
    } catch (e: Exception) {
        TapLogger.loge("TapEngineBridge", "cannot run $command", e)
        null
    }

    private fun names(method: Method) =
        method.parameters.mapNotNull { it.getAnnotation(EngineBridgeParams::class.java)?.value }

    private fun convert(element: JsonElement, type: Class<*>): Any? = when {
        // Arrays always become String arrays; an element that is not a primitive throws.
        element is JsonArray -> element.map { it.jsonPrimitive.content }.toTypedArray()
        // Text such as "12" becomes 12, and non-numeric text throws NumberFormatException. In the
        // other branch, a JSON null becomes the text "null".
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> element.jsonPrimitive.content.toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> element.jsonPrimitive.content.toLong()
        else -> element.jsonPrimitive.content
    }
}
