/*
 * Carries the game's init settings in one value. Every parameter has a default, and JvmOverloads
 * gives Java callers constructors that take any leading run of the parameters.
 */
package com.taptap.sdk.core

import org.json.JSONObject

data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String = "",
    val clientToken: String = "",
    /** 0 mainland, 1 international. */
    val region: Int = 0,
    val channel: String = "",
    val gameVersion: String = "",
    val autoIAPEventEnabled: Boolean = false,
    /** Whether the game's event properties may replace the SDK's built-in ones. */
    val overrideBuiltInParameters: Boolean = false,
    val properties: JSONObject? = null,
    val oaidCert: String = "",
    val enableLog: Boolean = false,
    val preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
)

/** An extra option of a module; it reaches the initializer as its toString() text. */
abstract class TapTapSdkBaseOptions {
    /**
     * Abstract, so that each module's options must define their own text form.
     */
    abstract override fun toString(): String
}
