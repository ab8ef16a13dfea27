/*
 * Lets kotlinx.serialization carry an org.json JSONObject as a single string value, written with
 * toString and read back by parsing.
 */
package com.taptap.sdk.core.serialize

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

object JSONObjectSerializer : KSerializer<JSONObject> {
    /**
     * Declared as a primitive STRING, so formats treat the object as one string field rather than
     * a nested structure.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("JSONObject", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): JSONObject {
        // Parses the decoded text; text that is not a JSON object fails here with JSONException.
        return JSONObject(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: JSONObject) {
        // The compact JSON text becomes the encoded string.
        val json = value.toString()
        encoder.encodeString(json)
    }
}
