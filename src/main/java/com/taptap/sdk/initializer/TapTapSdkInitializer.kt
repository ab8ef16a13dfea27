/*
 * Collects the init settings in a Builder, checks them in build, and copies them into the shared
 * TapTapKit in initialize. The application context is stored when the Builder is constructed,
 * before any check runs. Account setup and login tracking start only after every setting is in the
 * kit.
 */
package com.taptap.sdk.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.LoginTracker
import org.json.JSONObject

/**
 * Private, so build is the only way to make an initializer, which ensures its checks run first.
 */
class TapTapSdkInitializer private constructor(private val builder: Builder) {

    /** Keeps the settings in the kit and starts the modules that need it. */
    fun initialize() = with(builder) {
        TapTapKit.clientId = clientId
        TapTapKit.clientToken = clientToken
        TapTapKit.region = region
        TapTapKit.channel = channel
        TapTapKit.gameVersion = gameVersion
        TapTapKit.autoIAPEventEnabled = autoIAPEventEnabled
        TapTapKit.overrideBuiltInParameters = overrideBuiltInParameters
        TapTapKit.properties = properties
        TapTapKit.oaidCert = oaidCert
        // The kit keeps the builder's own list rather than a copy, so strings appended to the
        // builder later also show up in the kit.
        TapTapKit.extraOptions = extraOptions
        TapLogger.enableLog = enableLog
        // The enum's number goes to localization; AUTO passes -1.
        TapLocalizeUtil.setPreferredLanguage(language.language)
        // Runs last, once every setting above is in the kit.
        AccountManager.init()
        LoginTracker.trackInit()
    }

    class Builder(context: Context) {
        internal var clientId = ""
        internal var clientToken = ""
        internal var region = 0
        internal var channel = ""
        internal var gameVersion = ""
        internal var autoIAPEventEnabled = false
        internal var overrideBuiltInParameters = false
        internal var enableLog = false
        internal var properties: JSONObject? = null
        /**
         * Language is the same type as TapTapLanguage.
         */
        internal var language = Language.AUTO
        internal var oaidCert = ""
        internal val extraOptions = mutableListOf<String>()

        init {
            // Keeps the application context rather than the passed one, so an activity is never
            // held. Any builder that is constructed sets it, even one that is never built.
            TapTapKit.context = context.applicationContext
        }

        fun setClientId(clientId: String) = apply { this.clientId = clientId }
        fun setClientToken(clientToken: String) = apply { this.clientToken = clientToken }
        fun setRegion(region: Int) = apply { this.region = region }
        fun setChannel(channel: String) = apply { this.channel = channel }
        fun setAutoIAPEventEnabled(enabled: Boolean) = apply { autoIAPEventEnabled = enabled }
        fun setOverrideBuiltInParameters(enabled: Boolean) = apply { overrideBuiltInParameters = enabled }
        fun setGameVersion(gameVersion: String) = apply { this.gameVersion = gameVersion }
        fun enableLog(enable: Boolean) = apply { enableLog = enable }
        fun setProperties(properties: JSONObject?) = apply { this.properties = properties }
        fun setLanguage(language: Language) = apply { this.language = language }
        fun setOaidCert(oaidCert: String) = apply { this.oaidCert = oaidCert }

        /** Throws IllegalStateException when the options cannot work. */
        fun build(): TapTapSdkInitializer {
            // Both ids default to "", so a builder that never sets them fails here with
            // IllegalStateException. No other setting is checked.
            check(clientId.isNotEmpty()) { "clientId cannot be empty" }
            check(clientToken.isNotEmpty()) { "clientToken cannot be empty" }
            return TapTapSdkInitializer(this)
        }
    }
}
