/*
 * Reports one business log for a module: an action name with string parameters.
 */
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
