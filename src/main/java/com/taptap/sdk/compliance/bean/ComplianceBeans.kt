/*
 * Holds the JSON shapes of the compliance server's answers and the local user record. In the
 * serializable classes, defaults fill in any key the answer leaves out. UserInfo is not
 * serialized, and only its remaining time changes.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealNameConfig(
    @SerialName("identify_required") val identifyRequired: Boolean = false,
)

@Serializable
data class UserAntiConfig(
    @SerialName("anti_addiction") val antiAddiction: AntiAddiction? = null,
    val local: Local? = null,
) {
    @Serializable
    data class AntiAddiction(
        @SerialName("policy_active") val policyActive: String? = null,
        @SerialName("policy_model") val policyModel: String? = null,
    )

    @Serializable
    data class Local(@SerialName("time_range") val timeRange: TimeRange? = null)

    /** Play is allowed on holidays ("yyyy-MM-dd"), from timeStart to timeEnd ("HH:mm"). */
    @Serializable
    data class TimeRange(
        val holidays: List<String> = emptyList(),
        @SerialName("time_start") val timeStart: String = "20:00",
        @SerialName("time_end") val timeEnd: String = "21:00",
        val title: String? = null,
        val description: String? = null,
    )
}

@Serializable
data class CheckPlayResult(
    /** Seconds of play left. */
    @SerialName("remain_time") val remainTime: Int? = null,
    val title: String? = null,
    val description: String? = null,
)

/**
 * There are no defaults here, so decoding fails when age_limit or anti_addiction_token is missing,
 * and that failure ends startup with code 1200.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("age_limit") val ageLimit: Int,
    @SerialName("anti_addiction_token") val accessToken: String,
)

/**
 * ageRange and accessToken are fixed once the record is made; only remainTime is reset or counted
 * down.
 */
data class UserInfo(
    val userId: String?,
    val ageRange: Int,
    val accessToken: String?,
    var remainTime: Int? = null,
) {
    fun resetRemainTime(remainTime: Int?) {
        this.remainTime = remainTime
    }

    /** Counts the time left down by [seconds]. */
    fun updateRemainTime(seconds: Int) {
        // A null time stays null; for example, 300 counted down by 1 gives 299. Nothing keeps the
        // value from going below zero.
        remainTime = remainTime?.minus(seconds)
    }
}
