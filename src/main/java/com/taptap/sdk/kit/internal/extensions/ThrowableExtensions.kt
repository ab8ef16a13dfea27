/*
 * Sorts failures into server errors, unreachable hosts and refused tokens, using the exception
 * type and HTTP status. For example, status 503 is a server error and 404 is none of these.
 */
package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.exception.TapHttpException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/** The server answered 5xx. */
fun Throwable.isServerError() = this is TapHttpException && code >= 500

/** The host could not be reached. */
fun Throwable.isNoHostError() =
    this is UnknownHostException || this is ConnectException || this is NoRouteToHostException

/** The server refused the token. */
fun Throwable.isTokenExpired() = this is TapHttpException && code == 401

/**
 * JvmName keeps this from clashing with the extension, which compiles to the same static
 * signature.
 */
@JvmName("isTokenExpiredOf")
fun isTokenExpired(throwable: Throwable) = throwable.isTokenExpired()
