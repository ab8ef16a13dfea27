/*
 * Builds events from layered properties and uploads them to the event log through
 * TapOpenlogService. Every method that touches commonProperties locks on this object, which keeps
 * changes to them from interleaving with the merge in logEvent. Property changes go straight to
 * upload without that merge.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.TapOpenlogService
import org.json.JSONObject

/** The SDK's event tracking: game events and user or device property changes. */
internal object TapEventTracker {
    /**
     * Added to every game event, though not to property changes; it is read and changed only under
     * the lock.
     */
    private val commonProperties = JSONObject()

    @Volatile
    var userId: String? = null

    /** An event of the game; [properties] is JSON text and may be null. */
    fun logEvent(name: String?, properties: String?) = synchronized(this) {
        val merged = JSONObject()
        // Later sources replace earlier ones, so the game's own properties win over common ones,
        // which win over the init properties. For example, a common {"level":1} with an event
        // {"level":2} sends 2.
        listOf(TapTapKit.properties, commonProperties, parse(properties)).forEach { putAll(merged, it, true) }
        upload("track", name, merged)
    }

    /** [type] is one of user_initialize, user_add, user_update and the device_ ones alike. */
    fun logProperties(type: String, properties: String?) = upload(type, null, parse(properties))

    fun addCommonProperties(properties: JSONObject) = synchronized(this) { putAll(commonProperties, properties, true) }

    /**
     * A null key list clears everything; the keys are copied into a list first, so removing them
     * does not disturb the iteration.
     */
    fun removeCommonProperties(keys: Collection<String>?) = synchronized(this) {
        (keys ?: commonProperties.keys().asSequence().toList()).forEach { commonProperties.remove(it) }
    }

    private fun upload(type: String, name: String?, properties: JSONObject) {
        // Built-in fields whose value is null are dropped. When overrideBuiltInParameters is false
        // and the game sends channel "x" while the kit's channel is "y", the event carries "y";
        // when it is true, the event keeps "x".
        val builtIn = JSONObject((TapTapKit.builtInFields() + mapOf(
            "user_id" to userId, "channel" to TapTapKit.channel, "game_version" to TapTapKit.gameVersion
        )).filterValues { it != null })
        // The game's properties replace built-in ones only where the init options allow it.
        putAll(properties, builtIn, !TapTapKit.overrideBuiltInParameters)
        val event = JSONObject().put("type", type).put("name", name).put("properties", properties)
        TapOpenlogService.upload("/event/v1/log", event)
    }

    /** The JSON object of [properties], empty where there is none or it does not parse. */
    fun parse(properties: String?) = properties?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun putAll(target: JSONObject, source: JSONObject?, replace: Boolean) {
        // With replace false, a key already in the target keeps its value.
        source?.keys()?.forEach { key -> if (replace || !target.has(key)) target.put(key, source.get(key)) }
    }
}
