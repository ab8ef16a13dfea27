/*
 * Serializable message shapes for talking to a cloud gaming app's daemon service: a generic
 * envelope with a type, an optional id and a typed payload, plus payloads for initialize-finish,
 * receipts, the config and a login call. None of the fields carries a SerialName, so the property
 * names are the JSON keys.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.Serializable

/** The messages exchanged with the cloud gaming app's daemon service. */
@Serializable
data class CloudMessage<T>(val type: String, val id: String? = null, val data: T? = null)

@Serializable
data class CloudGameInitializeFinish(val cgpn: Cgpn) {
    @Serializable
    data class Cgpn(val version: String)
}

@Serializable
data class CloudGameReceiptData(val id: String, val success: Boolean)

@Serializable
class CloudConfig(val packageName: String, val info: String, val extras: String, val cgpn: CPGNData) {
    /** The login protocol versions this SDK speaks. */
    @Serializable
    class CPGNData(val versions: Array<String>)
}

@Serializable
class CloudLoginMessage(val func: String, val id: String, val data: Data) {
    /**
     * Matches the LoginRequest fields, but carries the code challenge in place of the verifier and
     * adds the client id and the screen orientation.
     */
    @Serializable
    class Data(
        val clientId: String,
        val scopes: Array<String>,
        val state: String,
        val versionCode: String,
        val isLandscapeOrientation: Boolean,
        val info: String,
        val extras: String,
        val responseType: String,
        val codeChallenge: String,
        val codeChallengeMethod: String,
    )
}
