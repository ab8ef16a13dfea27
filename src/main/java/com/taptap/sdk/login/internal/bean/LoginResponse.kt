package com.taptap.sdk.login.internal.bean

import kotlinx.serialization.Serializable

/** What the authorize step returns: a code, an error, or that the user cancelled. */
@Serializable
data class LoginResponse(
    val code: String? = null,
    val state: String? = null,
    val error: String? = null,
    val cancel: Boolean = false,
)
