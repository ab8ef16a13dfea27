/*
 * Keeps the preferred language as an index into the tag table; -1 or any other out-of-range index
 * falls back to the system locale's tag.
 */
package com.taptap.sdk.kit.internal.utils.localize

import java.util.Locale

object TapLocalizeUtil {
    /** Tags of the language codes from 0 on; any other code follows the system. */
    private val languageTags = arrayOf("zh-Hans", "en", "zh-Hant", "ja", "ko")

    @Volatile
    private var language = -1

    fun setPreferredLanguage(language: Int) {
        this.language = language
    }

    /** What requests and the login page are sent with. */
    fun getLanguageTag(): String = languageTags.getOrNull(language) ?: Locale.getDefault().toLanguageTag()
}
