/*
 * SDK errors. TapHttpException keeps the status code for checks such as isServerError.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)

/** A non-2xx answer from the server. */
class TapHttpException(val code: Int, body: String) : TapTapException("http $code: $body")
