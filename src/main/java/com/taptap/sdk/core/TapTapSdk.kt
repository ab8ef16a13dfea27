/*
 * Starts the SDK by copying the caller's options onto an initializer builder and running it, and
 * every init overload ends up in the string-array variant. Extra module options travel as strings
 * to OptionsAdapter, which receives the configured builder before build and initialize are called.
 * Failures are caught here instead of being thrown to the caller.
 */
package com.taptap.sdk.core

import android.content.Context
import android.widget.Toast
import com.taptap.sdk.core.utils.OptionsAdapter
import com.taptap.sdk.initializer.TapTapSdkInitializer
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

object TapTapSdk {

    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions) {
        // Passes an empty array, so the adapter receives no extra options.
        init(context, sdkOptions, *arrayOf<TapTapSdkBaseOptions>())
    }

    @JvmStatic
    fun init(
        context: Context,
        sdkOptions: TapTapSdkOptions,
        vararg options: TapTapSdkBaseOptions
    ) {
        // Each option is reduced to its toString text before it is adapted.
        init(context, sdkOptions, options.map(TapTapSdkBaseOptions::toString).toTypedArray())
    }

    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, options: Array<String>) {
        try {
            OptionsAdapter
                .adapt(
                    TapTapSdkInitializer.Builder(context)
                        .setClientId(sdkOptions.clientId)
                        .setClientToken(sdkOptions.clientToken)
                        .setRegion(sdkOptions.region)
                        .setChannel(sdkOptions.channel)
                        .setAutoIAPEventEnabled(sdkOptions.autoIAPEventEnabled)
                        .setOverrideBuiltInParameters(sdkOptions.overrideBuiltInParameters)
                        .setGameVersion(sdkOptions.gameVersion)
                        .enableLog(sdkOptions.enableLog)
                        .setProperties(sdkOptions.properties)
                        .setLanguage(Language.from(sdkOptions.preferredLanguage.language))
                        .setOaidCert(sdkOptions.oaidCert),
                    options.asList()
                )
                .build()
                .initialize()
        } catch (exception: Exception) {
            // Only an IllegalStateException shows its message as a short toast; other exceptions
            // are only logged.
            if (exception is IllegalStateException) {
                Toast.makeText(TapTapKit.context, exception.message, Toast.LENGTH_SHORT).show()
            }
            // Every caught exception ends here, so init returns normally even when initialization
            // failed.
            TapLogger.loge(throwable = exception)
        }
    }

    /**
     * 切换语言
     */
    @JvmStatic
    fun setPreferredLanguage(language: TapTapLanguage) {
        // Only the wrapped language value is forwarded.
        TapLocalizeUtil.setPreferredLanguage(language.language)
    }
}
