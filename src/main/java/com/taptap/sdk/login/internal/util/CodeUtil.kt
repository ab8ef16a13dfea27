/*
 * The verifier is 32 random bytes in URL-safe Base64 without padding, which comes to 43
 * characters. The challenge is the SHA-256 of the verifier's ASCII bytes, encoded the same way, so
 * each verifier always maps to the same challenge.
 */
package com.taptap.sdk.login.internal.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE: the verifier stays here, its S256 challenge goes to the authorize step. */
internal object CodeUtil {
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun generateCodeVerifier(): String = encoder.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    fun getCodeChallenge(codeVerifier: String): String =
        encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
}
