/*
 * Holds SDK start-up settings in a form kotlinx.serialization can decode, and turns them into
 * TapTapSdkOptions by normalizing the region, parsing the properties JSON and converting the
 * language code.
 */
package com.taptap.sdk.core.unity.config

import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * Every property has a default, so decoding succeeds even when input omits keys.
 */
@Serializable
data class CoreInitConfig(
    val clientId: String = "",
    val clientToken: String = "",
    /// 区域配置，0为大陆，1为国际，-1为使用默认值
    val region: Int = -1,
    val channel: String = "",
    val gameVersion: String = "",
    val autoIAPEventEnabled: Boolean = false,
    val overrideBuiltInParameters: Boolean = false,
    /// json string
    val properties: String? = null,
    val oaidCert: String = "",
    val enableLog: Boolean = false,
    val preferredLanguage: Int = -1,
) {
    /**
     * The locals shadow the same-named properties, so the constructor call below receives the
     * normalized values, not the raw fields.
     */
    fun convertToTapTapSdkOptions(): TapTapSdkOptions {
        // 直接使用匹配的Region或Cn作为默认值
        // Only 1 selects the international region; 0, the default -1 and any other value all fall
        // back to 0.
        val region = if (region == 1) 1 else 0
        // A null string skips parsing, and malformed JSON such as "[1]" throws, so both cases pass
        // null properties.
        val properties = properties?.let {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                null // 解析异常保持默认值
            }
        }
        // The raw int, including the default -1, goes to TapTapLanguage.from unchanged.
        val preferredLanguage = TapTapLanguage.from(preferredLanguage)
        return TapTapSdkOptions(
            clientId = clientId,
            clientToken = clientToken,
            region = region,
            channel = channel,
            gameVersion = gameVersion,
            autoIAPEventEnabled = autoIAPEventEnabled,
            overrideBuiltInParameters = overrideBuiltInParameters,
            properties = properties,
            oaidCert = oaidCert,
            enableLog = enableLog,
            preferredLanguage = preferredLanguage
        )
    }
}
