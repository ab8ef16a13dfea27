/*
 * Tests the compliance flow against a StubServer. It covers the real-name config fetch and its
 * cache, the user config and a refused token, the play-log countdown and its periodic sync, a
 * server error during sync, and the local time-range rule. setUp registers a callback that
 * collects every code and extras notice and gives default answers that each test may replace;
 * tearDown exits compliance and closes the server. Results of background calls are awaited on the
 * main looper, and time moves through advance rather than real waiting.
 */
package com.taptap.sdk.compliance

import com.taptap.sdk.awaitMain
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Robolectric supplies the Android classes and the shadow loopers and clock that advance controls.
 */
@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * notice list.
     */
    private val server = startStubServer()
    /**
     * Every notice the compliance callback receives, in arrival order, as its code and extras.
     */
    private val notices = mutableListOf<Pair<Int, Map<String, Any?>?>>()
    private val playLog = "/anti-addiction/v1/play-log"

    @Before
    fun setUp() {
        TapTapCompliance.registerComplianceCallback { code, extras -> notices += code to extras }
        server.answer("/real-name/v1/get-global-config", 200, """{"data":{"identify_required":true}}""")
        // The token given here must later show up as the play-log header.
        server.answer("/real-name/v1/get-identity-state", 200, """{"data":{"age_limit":8,"anti_addiction_token":"token"}}""")
        // Default user config: a server policy with no holidays, which some tests override before
        // startup.
        antiConfig("server", "server", "[]")
    }

    @After
    fun tearDown() {
        TapTapCompliance.exit()
        server.close()
    }

    /**
     * The two policy values are placed inside quoted JSON strings, while holidays is inserted as
     * is and must already be a JSON array.
     */
    private fun antiConfig(policyActive: String, policyModel: String, holidays: String) = server.answer(
        "/anti-addiction/v1/get-config-by-token", 200,
        """{"data":{"anti_addiction":{"policy_active":"$policyActive","policy_model":"$policyModel"},
           "local":{"time_range":{"holidays":$holidays,"title":"Local","description":"Not now"}}}}"""
    )

    /**
     * remain_time is in seconds; calling this again changes what later play-log requests get.
     */
    private fun remainTime(seconds: Int) =
        server.answer(playLog, 200, """{"data":{"remain_time":$seconds,"title":"Stop","description":"Time is up"}}""")

    /** Moves the clock on a second at a time, each time letting the timing looper finish its work. */
    private fun advance(seconds: Int) = repeat(seconds) {
        // Only a live thread with this name counts, so after exit the clock moves without running
        // the monitor's queue.
        val timing = ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "TapComplianceMonitor" && it.thread.isAlive }
        // Running the queue one second at a time fires the timers that fall due in each second.
        if (timing != null) shadowOf(timing).idleFor(Duration.ofSeconds(1)) else ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    /**
     * Keeps whichever outcome arrives; value stays null until the callback runs, which is what
     * awaitMain polls.
     */
    private class Result<T> : TapTapCallback<T> {
        var value: Any? = null
        override fun onSuccess(result: T) { value = result }
        override fun onFail(exception: TapTapException) { value = exception }
    }

    @Test
    fun realNameConfigIsCachedAndStandsInOnlyForServerErrors() {
        val fresh = Result<RealNameConfig>()
        // The first fetch succeeds and fills the cache that is checked next.
        ConfigApi.fetchRealNameConfig(fresh)
        awaitMain { fresh.value != null }
        assertEquals(RealNameConfig(identifyRequired = true), fresh.value)
        assertEquals(fresh.value, TapComplianceSettings.getCachedRealNameConfig())

        // A server error: the fetch still succeeds, with the cached config.
        server.answer("/real-name/v1/get-global-config", 500, "{}")
        val cached = Result<RealNameConfig>()
        ConfigApi.fetchRealNameConfig(cached)
        awaitMain { cached.value != null }
        assertEquals(fresh.value, cached.value)

        // A client error is not served from the cache and reaches onFail.
        server.answer("/real-name/v1/get-global-config", 400, "{}")
        val refused = Result<RealNameConfig>()
        ConfigApi.fetchRealNameConfig(refused)
        awaitMain { refused.value != null }
        assertTrue(refused.value is TapTapException)
    }

    @Test
    fun userAntiConfigReachesUserModelAndTokenRefusalSends9001() {
        // A local time-range policy with one holiday, which must reach UserModel's holiday set.
        antiConfig("time_range", "local", """["2026-10-01"]""")
        val fetched = Result<UserAntiConfig>()
        ConfigApi.fetchUserAntiConfig(fetched)
        awaitMain { fetched.value != null }
        assertEquals(setOf("2026-10-01"), UserModel.holidaySet)
        assertEquals(fetched.value, UserModel.getCurrentUserAntiConfig())

        // A refused token gives neither callback outcome, only notice 9001, so the wait is on the
        // notice.
        server.answer("/anti-addiction/v1/get-config-by-token", 401, "{}")
        val refused = Result<UserAntiConfig>()
        ConfigApi.fetchUserAntiConfig(refused)
        awaitMain { notices.any { it.first == 9001 } }
        assertEquals(null, refused.value)
    }

    @Test
    fun timeUnderTheIntervalTicksDownTo1030() {
        // 90 seconds left, which with the one-second steps below runs out at the 90th step.
        remainTime(90)
        TapTapCompliance.startup("user")
        // Startup sends the first play-log and notice 500 before any time passes.
        awaitMain { notices.any { it.first == 500 } && server.received(playLog).size == 1 }
        // After 89 one-second steps the count has gone from 90 to 1 without a second play-log, so
        // it ticks locally once per second.
        advance(89)
        assertEquals(1, UserModel.getCurrentUser()?.remainTime)
        remainTime(0)
        // The 90th second: the count reaches zero, a second play-log goes out, and its remain_time
        // of 0 brings notice 1030 with the answer's title and description.
        advance(1)
        awaitMain { notices.any { it.first == 1030 } }
        val alert = notices.first { it.first == 1030 }.second!!
        assertEquals("Stop", alert["title"])
        assertEquals("Time is up", alert["description"])
        assertEquals(2, server.received(playLog).size)
        // The token from the identity-state answer travels as a header on the play-log.
        assertEquals("token", server.received(playLog)[0].headers["X-tap-anti-addiction-token"])
    }

    @Test
    fun timeOverTheIntervalKeepsSyncingUntilExit() {
        remainTime(300)
        TapTapCompliance.startup("user")
        awaitMain { server.received(playLog).size == 1 }
        // With 300 seconds left, 120 seconds of steps lead to exactly one more sync.
        advance(120)
        awaitMain { server.received(playLog).size == 2 }
        TapTapCompliance.exit()
        // After exit, 240 more seconds send nothing, so exit stops the syncing.
        advance(240)
        assertEquals(2, server.received(playLog).size)
    }

    @Test
    fun serverErrorDuringSyncSends1200() {
        // A server error answers play-log from the first sync on.
        server.answer(playLog, 500, "{}")
        TapTapCompliance.startup("user")
        awaitMain { notices.any { it.first == 1200 } }
        // The answer body is empty, so this description is the SDK's own text.
        assertEquals("网络异常，请稍后重试", notices.first { it.first == 1200 }.second!!["description"])
    }

    @Test
    fun localTimeRangeOutsideTheAllowedRangeSends1030WithoutPlayLog() {
        // A local time-range policy with no holidays: the test expects notice 1030 at once with
        // remain_time 0 and the local title, and no play-log request at all.
        antiConfig("time_range", "local", "[]")
        TapTapCompliance.startup("user")
        awaitMain { notices.any { it.first == 1030 } }
        assertEquals(0, notices.first { it.first == 1030 }.second!!["remain_time"])
        assertEquals("Local", notices.first { it.first == 1030 }.second!!["title"])
        assertTrue(server.received(playLog).isEmpty())
    }
}
