/*
 * Appends option strings to the builder's list, keeping earlier ones, and returns the same
 * builder.
 */
package com.taptap.sdk.core.utils

import com.taptap.sdk.initializer.TapTapSdkInitializer

internal object OptionsAdapter {
    /** Hands the extra option strings on, so that each module reads its own at initialize. */
    fun adapt(builder: TapTapSdkInitializer.Builder, options: List<String>) =
        builder.apply { extraOptions += options }
}
