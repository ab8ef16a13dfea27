/*
 * Keeps the signed-in account both in memory and as JSON in a key-value store, and reports its
 * openId to the log service whenever it changes. init loads the stored account, or, when the
 * current key is absent, rebuilds one from two legacy entries and re-saves it through setAccount.
 * setAccount is the single write path, so memory, storage and the log service's openId change
 * together. clearCache deletes all three keys before resetting the account to null.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.legacy.MigrationHelper
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object AccountManager {
    private const val SP_NAME = "taptap_sharepreference"
    private const val SP_ACCOUNT_KEY = "taptap_account"
    private const val SP_MIGRATION_TOKEN_KEY = "token_data"
    private const val SP_MIGRATION_PROFILE_KEY = "profile"
    /**
     * Stays null until init or setAccount runs, so reads of account before init see no account.
     */
    private var currentAccount: TapTapAccount? = null

    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Read-only view of the in-memory account; changes go through setAccount so storage and the
     * log openId stay in sync.
     */
    val account get() = currentAccount

    fun clearCache() {
        KVUtil.remove(SP_ACCOUNT_KEY, SP_NAME)
        KVUtil.remove(SP_MIGRATION_TOKEN_KEY, SP_NAME)
        KVUtil.remove(SP_MIGRATION_PROFILE_KEY, SP_NAME)
        // The keys are removed first because setAccount(null) clears only memory and the openId
        // and never deletes stored data.
        setAccount(null)
    }

    fun init() {
        KVUtil.getString(SP_ACCOUNT_KEY, sharePreferenceName = SP_NAME)?.let { accountJson ->
            var savedAccount: TapTapAccount? = null
            // A present but empty or undecodable value still reaches setAccount(null), so the
            // openId is reset rather than left over.
            if (accountJson.isNotEmpty()) {
                try {
                    savedAccount = TapJson.json.decodeFromString<TapTapAccount>(accountJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                }
            }
            setAccount(savedAccount)
        } ?: run {
            // Nothing stored under the current key: try the legacy token/profile entries
            val tokenJson = KVUtil.getString(SP_MIGRATION_TOKEN_KEY, sharePreferenceName = SP_NAME)
            val profileJson = KVUtil.getString(SP_MIGRATION_PROFILE_KEY, sharePreferenceName = SP_NAME)
            // Migration needs both legacy entries, and a null result from migrate leaves the
            // account unset.
            if (tokenJson != null && profileJson != null) {
                MigrationHelper.migrate(tokenJson, profileJson)?.let {
                    // Routing through setAccount writes the migrated account under the current
                    // key, so later init calls take the first branch.
                    setAccount(it)
                }
            }
        }
    }

    fun setAccount(account: TapTapAccount?) {
        this.currentAccount = account
        account?.let {
            val accountJson = try {
                TapJson.json.encodeToString(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            KVUtil.putString(
                SP_ACCOUNT_KEY,
                accountJson,
                sharePreferenceName = SP_NAME
            )
        }
        // Runs for null as well, clearing the openId when the account is removed.
        openLogService.setOpenId(account?.openId)
    }
}
