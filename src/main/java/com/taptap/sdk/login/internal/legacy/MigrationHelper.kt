/*
 * Builds a TapTapAccount from two older JSON entries: the open and union ids come from the
 * profile, and the access token and scopes from the token. Unreadable JSON, a missing openid or a
 * missing access_token gives null; a missing scope gives an empty set.
 */
package com.taptap.sdk.login.internal.legacy

import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapAccount
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Reads the account from the older, separate token and profile entries. */
internal object MigrationHelper {
    fun migrate(tokenJson: String, profileJson: String): TapTapAccount? {
        val token = TapJson.decodeFromString<JsonObject>(tokenJson) ?: return null
        val profile = TapJson.decodeFromString<JsonObject>(profileJson) ?: return null
        // contentOrNull gives null for a JSON null; a nested object or array under the key makes
        // jsonPrimitive throw.
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        return TapTapAccount(
            openId = profile.text("openid") ?: return null,
            unionId = profile.text("unionid"),
            accessToken = token.text("access_token") ?: return null,
            scopes = token.text("scope")?.split(" ")?.toSet() ?: emptySet(),
        )
    }
}
