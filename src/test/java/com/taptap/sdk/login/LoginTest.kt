/*
 * Robolectric tests of login through the cloud gaming daemon, the TapTap client app and the web
 * page, of a login screen opened without a request, and of AccountManager's saved and migrated
 * accounts. Every attempt reports through one callback into outcome, which a test clears before
 * each round and then waits on, while setUp fixes the clientId and has the stub server answer the
 * token request.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.webkit.WebView
import com.taptap.sdk.awaitMain
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginHandler
import com.taptap.sdk.login.ui.TapTapLoginActivity
import com.taptap.sdk.startStubServer
import com.taptap.sdk.stubs.CloudGamingDaemonService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = startStubServer()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Matches the token answer given in setUp, so a finished login can be compared to it.
     */
    private val account = TapTapAccount(openId = "open-1", accessToken = "access", scopes = setOf("public_profile"))
    private var outcome: Any? = null
    private val callback = object : TapTapCallback<TapTapAccount> {
        override fun onSuccess(result: TapTapAccount) { outcome = result }
        override fun onFail(exception: TapTapException) { outcome = exception }
        override fun onCancel() { outcome = "cancel" }
    }

    @Before
    fun setUp() {
        // Set directly because no test runs init; the web test expects it as client_id.
        TapTapKit.clientId = "cid"
        server.answer("/oauth2/v1/token", 200, """{"data":{"open_id":"open-1","access_token":"access","scope":"public_profile"}}""")
    }

    @After
    fun tearDown() = server.close()

    /** Starts the login from a game screen and opens the login screen it asks for. */
    private fun openLoginScreen(): TapTapLoginActivity {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginManager.loginWithScopes(game, arrayOf("public_profile"), callback)
        // Built from the intent the game screen started, which carries the login request; idling
        // the main looper then runs the work it posted.
        val screen = Robolectric.buildActivity(TapTapLoginActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /**
     * Makes binding to the cloud daemon's action fail, so login takes another path.
     */
    private fun withoutCloud() = shadowOf(application).declareActionUnbindable(CloudLoginHandler.intent.action)

    /**
     * Also checks the account was saved: setAccount(null) drops the held copy and init must read
     * it back.
     */
    private fun loggedIn() {
        awaitMain { outcome != null }
        assertEquals(account, outcome)
        AccountManager.setAccount(null)
        AccountManager.init()
        assertEquals(account, AccountManager.account)
    }

    private fun cloudLoginMessage(): JSONObject {
        val daemon = Robolectric.buildService(CloudGamingDaemonService::class.java).create().get()
        // Routes the cloud intent to the stub daemon's binder so the login screen can bind and
        // message it.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            CloudLoginHandler.intent, ComponentName("com.cloud.taptap.gaming", "Daemon"), daemon.onBind(null)
        )
        openLoginScreen()
        loggedIn()
        return daemon.received.first { it.optString("func") == "login_taptap" }.getJSONObject("data")
    }

    @Test
    fun cloudLoginGivesTheAccountAndTellsTheOrientation() {
        // Default qualifiers are portrait, so the first login reports false; +land later switches
        // to landscape.
        assertEquals(false, cloudLoginMessage().getBoolean("isLandscapeOrientation"))
        val logs = { server.received("/openlog/v1/business").map { JSONObject(it.body) } }
        // All four business log actions of a cloud login must arrive, and success names the
        // logged-in open id.
        awaitMain { logs().map { it.getString("action") }.containsAll(listOf("start", "loginStart", "authorizationCodeSuccess", "success")) }
        assertEquals("open-1", logs().first { it.getString("action") == "success" }.getString("open_id"))

        // Cleared so loggedIn waits for the second login, not the first one's result.
        outcome = null
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(true, cloudLoginMessage().getBoolean("isLandscapeOrientation"))
    }

    @Test
    fun clientAppResultWithCodeLogsInAndWithErrorFails() {
        withoutCloud()
        val authorize = ClientLoginHandler.authorizeIntent(ClientLoginHandler.CLIENT_PACKAGE)
        // Registering an activity for the authorize intent makes the client app appear installed.
        shadowOf(application.packageManager).addResolveInfoForIntent(authorize, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = ClientLoginHandler.CLIENT_PACKAGE; name = "Authorize" }
        })
        for (error in listOf(null, "access_denied")) {
            outcome = null
            val screen = openLoginScreen()
            val started = shadowOf(screen).nextStartedActivityForResult.intent
            // The state is copied from the started intent so the result matches the request.
            val result = Intent().putExtra("code", "client-code").putExtra("state", started.getStringExtra("state"))
            shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result.putExtra("error", error))
            if (error == null) loggedIn() else awaitMain { outcome is TapTapException }
        }
    }

    @Test
    fun webPageLogsInFailsOrCancels() {
        withoutCloud()
        // Three endings: a code redirect, an error redirect, and null for pressing back; each
        // redirect gets the page's own state appended.
        for (redirect in listOf("code=web-code&state=", "error=access_denied&state=", null)) {
            outcome = null
            val screen = openLoginScreen()
            // The login page is the WebView of the fragment under FRAGMENT_TAG.
            val webView = screen.fragmentManager.findFragmentByTag(LoginActivityImpl.FRAGMENT_TAG).view as WebView
            val page = shadowOf(webView).lastLoadedUrl
            assertTrue(page.startsWith(server.url + "/oauth2/v1/authorize?client_id=cid"))
            val state = android.net.Uri.parse(page).getQueryParameter("state")
            when (redirect) {
                null -> screen.onBackPressed()
                else -> shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tapsdk://authorize?$redirect$state")
            }
            when {
                redirect == null -> assertEquals("cancel", outcome)
                redirect.startsWith("code") -> loggedIn()
                else -> awaitMain { outcome is TapTapException }
            }
            // Success, failure and cancel all finish the login screen.
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun screenWithoutRequestFailsAndFinishes() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginManager.loginWithScopes(game, arrayOf("public_profile"), callback)
        // A plain intent carries no request, so the screen fails the pending login and finishes.
        val screen = Robolectric.buildActivity(TapTapLoginActivity::class.java, Intent(application, TapTapLoginActivity::class.java)).setup().get()
        assertEquals("request cannot be null", (outcome as TapTapException).message)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun accountManagerRestoresSavedOrMigratedAccountsUntilCleared() {
        AccountManager.setAccount(account)
        AccountManager.setAccount(null)
        AccountManager.init()
        assertEquals(account, AccountManager.account)

        AccountManager.clearCache()
        // Legacy entries that init migrates: scope a b splits on spaces into {a, b}, and openid
        // and unionid come from the profile.
        KVUtil.putString("token_data", """{"access_token":"old","scope":"a b"}""", "taptap_sharepreference")
        KVUtil.putString("profile", """{"openid":"open-old","unionid":"union"}""", "taptap_sharepreference")
        AccountManager.init()
        assertEquals(TapTapAccount("open-old", "union", "old", setOf("a", "b")), AccountManager.account)

        AccountManager.clearCache()
        // The test expects neither the saved account nor the legacy entries to survive clearCache.
        AccountManager.init()
        assertNull(AccountManager.account)
    }
}
