/*
 * Keeps the signed-in user, that user's anti-addiction config and the config's holiday list in
 * memory for the timing code to read and update.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.compliance.internal.TapComplianceInternal

internal object UserModel {
    private var currentUser: UserInfo? = null

    private var currentUserAntiConfig: UserAntiConfig? = null

    val holidaySet = HashSet<String>()

    fun unbindUser() {
        currentUser = null
    }

    fun updateCurrentUserInfo(info: UserInfo){
        currentUser = info
    }

    fun getCurrentUser(): UserInfo? {
        return currentUser
    }

    /**
     * Replaces the current user entirely with a new UserInfo built from the internal user id and
     * the verify state.
     */
    fun updateIdentifyState(state: IdentityVerifyState) {
        updateCurrentUserInfo(
            UserInfo(
                userId = TapComplianceInternal.getUserId(),
                ageRange = state.ageLimit,
                accessToken = state.accessToken
            )
        )
    }

    /**
     * A config with no local section is ignored, so the previous config and holidays stay;
     * otherwise holidays are cleared, even when the new list is null.
     */
    fun updateUserAntiConfig(antiConfig: UserAntiConfig){
        if(antiConfig.local == null){
            return
        }
        holidaySet.clear()
        antiConfig.local?.timeRange?.holidays?.let { holidaySet.addAll(it) }
        currentUserAntiConfig = antiConfig
    }

    fun getCurrentUserAntiConfig() = currentUserAntiConfig

    /**
     * Bypasses the holiday refresh, so holidaySet can still reflect an earlier config.
     */
    fun setCurrentUserAntiConfig(currentUserAntiConfig: UserAntiConfig?) {
        this.currentUserAntiConfig = currentUserAntiConfig
    }
}
