/*
 * Converts a set of strings to and from one space-separated string, encoded as a string primitive.
 */
package com.taptap.sdk.login.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SetAsStringSerializer: KSerializer<Set<String>> {
    override fun deserialize(decoder: Decoder): Set<String> {
        // Splitting on single spaces and calling toSet drops duplicates and order, and an empty
        // string decodes to a set holding one empty string.
        return decoder.decodeString().split(" ").toSet()
    }

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("Set", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Set<String>) {
        // "a b" round-trips to the same set, but any member containing a space would split into
        // several members on decode.
        encoder.encodeString(value.joinToString(" "))
    }
}
