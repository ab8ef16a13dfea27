/*
 * Reads and writes strings in private SharedPreferences of the kit's context, using the default
 * store unless another name is given. Writes use apply, so they show in memory at once and reach
 * the disk later.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private const val DEFAULT_NAME = "tapsdk_kv"

    private fun preferences(name: String) =
        TapTapKit.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String, sharePreferenceName: String = DEFAULT_NAME): String? =
        preferences(sharePreferenceName).getString(key, null)

    fun putString(key: String, value: String?, sharePreferenceName: String = DEFAULT_NAME) {
        // Putting a null value removes the key, as SharedPreferences.Editor does.
        preferences(sharePreferenceName).edit().putString(key, value).apply()
    }

    fun remove(key: String, sharePreferenceName: String = DEFAULT_NAME) {
        preferences(sharePreferenceName).edit().remove(key).apply()
    }
}
