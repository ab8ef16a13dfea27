/*
 * Holds what one server call needs: a method, a path relative to the server URL, optional body
 * text, and query and header maps filled by chained add calls.
 */
package com.taptap.sdk.kit.internal.http.request

/**
 * A request to the SDK's server: the path is resolved against TapTapKit.serverUrl when the call
 * runs.
 */
class TapHttpRequest(val method: String, val path: String, val body: String? = null) {
    /**
     * Linked maps keep entries in the order they were added; adding a name again replaces its
     * value and keeps its place.
     */
    val queries = linkedMapOf<String, String>()
    val headers = linkedMapOf<String, String>()

    /** Pauses in milliseconds before each new try of a failed request; one pause per try. */
    var backoffHandler = longArrayOf(300, 1000)

    /** A null value leaves the query out. */
    fun addQuery(name: String, value: String?) = apply { if (value != null) queries[name] = value }

    fun addHeader(name: String, value: String) = apply { headers[name] = value }
}
