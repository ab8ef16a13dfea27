/*
 * Decides whether a failed call is tried again and how long to wait first; only server and IO
 * errors get another try.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.extensions.isServerError
import java.io.IOException

interface TapHttpRetry {
    /** The pause before try number [retry] (from 0) after [error], or null for no new try. */
    fun pauseBefore(retry: Int, error: Throwable): Long?

    /** Tries again after server and IO errors, as often and as late as the backoff says. */
    class SdkDefault(private val backoff: LongArray) : TapHttpRetry {
        // Example: with backoff {300, 1000}, retry 0 waits 300 ms, retry 1 waits 1000 ms, and
        // retry 2 gets null from getOrNull, which ends the tries.
        override fun pauseBefore(retry: Int, error: Throwable) =
            if (error.isServerError() || error is IOException) backoff.getOrNull(retry) else null
    }
}
