/*
 * Makes one blocking HTTP request to the region's server, parses the body, and retries on the
 * calling thread for as long as the retry policy gives a pause. Anything other than a 2xx answer
 * becomes a TapHttpException, which the retry policy and callers see as a failed Result.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapHttpException
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.request.TapHttpRequest
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class TapHttpCall<T>(
    private val request: TapHttpRequest,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /** Runs the request on the calling thread, with its retries. */
    fun enqueueResult(): Result<T> {
        // If pauseBefore(0, error) gives 1000, the thread sleeps 1 s and tries again with a count
        // of 1; a null pause returns that failure. An interrupt during the sleep escapes as
        // InterruptedException instead of a failed Result.
        var retries = 0
        while (true) {
            val result = runCatching { parser.parse(execute()) }
            val error = result.exceptionOrNull() ?: return result
            Thread.sleep(retry.pauseBefore(retries++, error) ?: return result)
        }
    }

    companion object {
        /** The default call whose answer's data object decodes to [T], retried as the request's backoff says. */
        inline fun <reified T> decoding(request: TapHttpRequest) = TapHttpCall(
            request,
            TapHttpParser.SdkDefaultParser { data -> data?.let { TapJson.decodeFromJsonElement<T>(it) } },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        )
    }

    private fun execute(): String {
        // Keys and values are form-encoded in UTF-8, so "a b" becomes "a+b".
        val query = request.queries.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        // With no queries, no "?" is added.
        val url = TapTapKit.serverUrl + request.path + if (query.isEmpty()) "" else "?$query"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Set before the request's headers, so a request header with the same name replaces
            // it.
            connection.setRequestProperty("Accept-Language", TapLocalizeUtil.getLanguageTag())
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                // Set after the request's headers, so any body is always sent as JSON.
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream may be null, which gives empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // For example, a 401 with body "x" throws "http 401: x", which runCatching in
            // enqueueResult turns into a failure.
            if (code !in 200..299) throw TapHttpException(code, text)
            return text
        } finally {
            // Runs on every path, including when an exception is thrown.
            connection.disconnect()
        }
    }
}
