package com.taptap.sdk.login

import com.taptap.sdk.login.api.SetAsStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user, as the token answer gives it. */
@Serializable
data class TapTapAccount(
    @SerialName("open_id") val openId: String,
    @SerialName("union_id") val unionId: String? = null,
    @SerialName("access_token") val accessToken: String,
    @SerialName("scope") @Serializable(with = SetAsStringSerializer::class) val scopes: Set<String> = emptySet(),
)
