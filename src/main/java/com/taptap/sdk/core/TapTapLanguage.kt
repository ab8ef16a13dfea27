/*
 * Numbers the SDK's languages. from maps a number back to its entry, and any unknown number, such
 * as 5, gives AUTO.
 */
package com.taptap.sdk.core

enum class TapTapLanguage(val language: Int) {
    /** Follows the system. */
    AUTO(-1),
    ZH_HANS(0),
    EN(1),
    ZH_HANT(2),
    JA(3),
    KO(4);

    companion object {
        @JvmStatic
        fun from(language: Int) = entries.firstOrNull { it.language == language } ?: AUTO
    }
}
