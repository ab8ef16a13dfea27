/*
 * Judges whether the user may play in two ways: locally, against the configured time range on
 * holidays, and on the server, by uploading the time played since the last upload. lastUploadTime
 * is the shared clock between uploads, and exit resets it.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal object PlayLogModel {
    /** When play time was last sent, in seconds; 0 before the first upload of a user. */
    var lastUploadTime = 0L

    /** The local time_range policy: the seconds left in today's allowed range, 0 outside it. */
    fun checkPlayableLocally(): Pair<Boolean, CheckPlayResult> {
        val timeRange = UserModel.getCurrentUserAntiConfig()?.local?.timeRange
        val now = Calendar.getInstance()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time)
        // Seconds since midnight; for example, 20:30:15 gives 73815.
        val second = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
        var remainTime = 0
        // Only days listed in UserModel.holidaySet can be playable. On any other day, or with no
        // time range, remainTime stays 0.
        if (timeRange != null && today in UserModel.holidaySet) {
            val end = secondOfDay(timeRange.timeEnd)
            // With the defaults 20:00 (72000) to 21:00 (75600), the time 20:30:15 leaves 1785
            // seconds. The end is excluded, so at exactly 21:00 the remaining time is 0.
            if (second in secondOfDay(timeRange.timeStart) until end) remainTime = end - second
        }
        // Title and description are passed on even when play is not allowed.
        return (remainTime > 0) to CheckPlayResult(remainTime, timeRange?.title, timeRange?.description)
    }

    /**
     * Reads "HH:mm" as seconds, so "20:00" gives 72000. Text without a colon or with non-digits
     * throws.
     */
    private fun secondOfDay(time: String) = time.split(":").let { it[0].toInt() * 3600 + it[1].toInt() * 60 }

    /**
     * Sends the time played since the last upload with the user's token and hands back the
     * server's result as (uploaded, result, from local check). Failures are thrown.
     */
    fun uploadPlayLogSync(callback: TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>>) {
        val now = System.currentTimeMillis() / 1000
        // The first upload of a user sends a zero-length interval.
        val start = if (lastUploadTime == 0L) now else lastUploadTime
        val body = JSONObject().put("user_identifier", TapComplianceInternal.getUserId())
            .put("start_time", start).put("end_time", now)
        val request = netApi.post("/anti-addiction/v1/play-log", body.toString())
            .addHeader("X-TAP-Anti-Addiction-Token", UserModel.getCurrentUser()?.accessToken ?: "")
        // getOrThrow rethrows a failed call, so lastUploadTime is not advanced and the callback is
        // not called. The same interval is sent again next time.
        val result = TapHttpCall.decoding<CheckPlayResult>(request).enqueueResult().getOrThrow()
        lastUploadTime = now
        // The last false marks the result as coming from the server rather than from the local
        // check.
        callback.onSuccess(Triple(true, result, false))
    }
}
