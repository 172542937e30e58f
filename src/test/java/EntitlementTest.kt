/*
 * Robolectric tests of the entitlement manager against the server TestApp starts. They cover login
 * on the screen, OAuth login through the browser, token login with refresh, logout, the state kept
 * across restarts and the mapping of failures to error codes. The server's 1500 ms access-token
 * lifetime lets a test make tokens expire. loginScreen and oauthLogin drive the real login screen,
 * and failure turns a suspending call's exception into a value to assert on.
 */
import android.net.Uri
import android.widget.EditText
import com.raltalor.purple.android.R
import com.raltalor.purple.android.entitlement.AlreadyLoggedInError
import com.raltalor.purple.android.entitlement.EntitlementApiError
import com.raltalor.purple.android.entitlement.EntitlementErrorCode
import com.raltalor.purple.android.entitlement.EntitlementLoginFailedException
import com.raltalor.purple.android.entitlement.EntitlementManager.EntitlementType
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginStateChangeReason
import com.raltalor.purple.android.entitlement.LoginMode
import kotlinx.coroutines.runBlocking
import navigation.LoginFlowNavGraphDirection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EntitlementServer

@RunWith(RobolectricTestRunner::class)
class EntitlementTest {
    /**
     * Tokens expire after 1500 ms, which expiredTokenIsRefreshedAndVerifiedAgain waits out.
     */
    private var server = TestApp.startServer(accessTokenLifetimeMillis = 1500)
    private val controller = TestApp.launch()
    private val activity = controller.get()
    private val entitlementManager = activity.entitlementManager

    @After
    fun stop() {
        server?.shutdown()
    }

    /**
     * Navigates to the login screen in APP_START_LOGIN mode, fills both fields and returns every
     * visible text joined, for checks such as the title.
     */
    private fun loginScreen(username: String, password: String): String {
        activity.navController.navigate(LoginFlowNavGraphDirection.actionToLogin(LoginMode.APP_START_LOGIN))
        TestApp.settle(200)
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        return TestApp.texts(activity.window.decorView).joinToString()
    }

    /**
     * Blocks until the call ends, then returns what it threw, or null on success.
     */
    private fun failure(login: suspend () -> Unit) =
        runBlocking { runCatching { login() }.exceptionOrNull() }

    @Test
    fun loginScreenLogsInWithUsernameAndPassword() {
        assertTrue(loginScreen("reader", "secret").contains("Log in to read"))
        activity.findViewById<android.view.View>(R.id.login_button).performClick()
        TestApp.settle { activity.navController.currentDestination?.label == "kiosk" }
        assertEquals(LoginState.LOGGED_IN, entitlementManager.loginStateFlow.value)
        assertEquals(listOf("a", "b"), entitlementManager.roles)
        assertEquals("reader", entitlementManager.trackingParameters["entitlement_login"])
        assertFalse(entitlementManager.isLoginAvailable())
        // Once logged in, login is no longer offered, and a second login must fail with
        // AlreadyLoggedInError.
        assertTrue(failure { entitlementManager.loginWithUsernameAndPassword("reader", "secret") } is AlreadyLoggedInError)
    }

    @Test
    fun wrongPasswordShowsTheErrorCode() {
        loginScreen("reader", "wrong")
        activity.findViewById<android.view.View>(R.id.login_button).performClick()
        TestApp.settle { TestApp.texts(activity.window.decorView).any { it.startsWith("Login failed") } }
        // The screen shows the error code's name after "Login failed: ".
        assertTrue(TestApp.texts(activity.window.decorView).contains("Login failed: INVALID_CREDENTIALS"))
        assertEquals(LoginState.LOGGED_OUT, entitlementManager.loginStateFlow.value)
    }

    /**
     * Logs in through the server's page in the browser, which then returns to the app with the
     * redirect's URL.
     */
    private fun oauthLogin(password: String, done: () -> Boolean) {
        loginScreen("", "")
        activity.findViewById<android.view.View>(R.id.oauth_button).performClick()
        TestApp.settle(300)
        // The OAuth button starts an activity for the server's page, and that page's successURL
        // must match a pattern the app supports.
        val loginPage = Uri.parse(shadowOf(activity).nextStartedActivity.data.toString())
        val successUrl = loginPage.getQueryParameter("successURL")!!
        assertTrue(activity.actionUrlManager.supportedActionUrlsFlow.value.any { it.matcher(successUrl).matches() })
        // Posting the form as a browser would yields the redirect location, the third value of the
        // result.
        val (_, _, location) = TestApp.post(loginPage.toString(), "username" to "reader", "password" to password)
        controller.pause().stop()
        TestApp.settle(300)
        // Stopped and restarted with the redirect as a new intent, as when the user comes back
        // from the browser.
        controller.newIntent(TestApp.intent(location)).restart().resume()
        TestApp.settle(done = done)
    }

    @Test
    fun oauthLoginRunsThroughTheBrowser() {
        oauthLogin("secret") { activity.navController.currentDestination?.label == "kiosk" }
        assertEquals("kiosk", activity.navController.currentDestination?.label)
        assertEquals(LoginState.LOGGED_IN, entitlementManager.loginStateFlow.value)
        assertEquals("reader", entitlementManager.loginName)
        assertEquals(EntitlementType.OAUTH, entitlementManager.entitlementType)
    }

    @Test
    fun oauthErrorRedirectEndsTheLogin() {
        oauthLogin("wrong") { TestApp.texts(activity.window.decorView).any { it.startsWith("Login failed") } }
        assertTrue(TestApp.texts(activity.window.decorView).contains("Login failed: INVALID_CREDENTIALS"))
        assertEquals(LoginState.LOGGED_OUT, entitlementManager.loginStateFlow.value)
        // The failed OAuth login must leave the supported patterns at four.
        assertEquals(4, activity.actionUrlManager.supportedActionUrlsFlow.value.size)
    }

    @Test
    fun oauthLoginIsCancelledWhenTheUserComesBackWithoutSuccess() {
        loginScreen("", "")
        activity.findViewById<android.view.View>(R.id.oauth_button).performClick()
        TestApp.settle(300)
        controller.pause().stop()
        TestApp.settle(300)
        // Coming back without any redirect must count as a cancel, shown as
        // OAuthLoginCancelledException.
        controller.restart().resume()
        TestApp.settle { TestApp.texts(activity.window.decorView).any { it.startsWith("Login failed") } }
        assertTrue(TestApp.texts(activity.window.decorView).contains("Login failed: OAuthLoginCancelledException"))
        assertEquals(LoginState.LOGGED_OUT, entitlementManager.loginStateFlow.value)
    }

    @Test
    fun expiredTokenIsRefreshedAndVerifiedAgain() {
        val (token, refreshToken) = TestApp.issueTokens()
        // 1600 ms is past the 1500 ms lifetime, so the token has expired and must be refreshed.
        // The new token then differs and verifies with 200.
        Thread.sleep(1600)
        runBlocking { entitlementManager.loginWithToken(token, refreshToken, "reader", listOf("a")) }
        assertNotEquals(token, entitlementManager.accessToken)
        assertEquals(200, TestApp.post("http://localhost:8089/entitlement/verify", "token" to entitlementManager.accessToken!!).first)
    }

    @Test
    fun failedRefreshMarksTheCredentialsInvalid() {
        // Unknown tokens must fail with API error code 11, leaving LOGGED_IN_INVALID_CREDENTIALS
        // with reason AUTOMATIC rather than USER.
        assertEquals(11, (failure { entitlementManager.loginWithToken("unknown", "unknown", null, listOf("a")) } as EntitlementApiError).code)
        assertEquals(LoginState.LOGGED_IN_INVALID_CREDENTIALS, entitlementManager.loginStateFlow.value)
        assertEquals(LoginStateChangeReason.AUTOMATIC, entitlementManager.loginStateWithReasonFlow.value.reason)
    }

    @Test
    fun logoutRevokesTheRefreshTokenAndClearsLocalDataEvenWhenTheServerFails() {
        runBlocking { entitlementManager.loginWithUsernameAndPassword("reader", "secret") }
        val refreshToken = entitlementManager.refreshToken!!
        runBlocking { entitlementManager.logout() }
        // After logout, the server must refuse the old refresh token with 403.
        assertEquals(403, TestApp.post("http://localhost:8089/entitlement/refresh", "token" to refreshToken).first)

        runBlocking { entitlementManager.loginWithUsernameAndPassword("reader", "secret") }
        server!!.shutdown()
        // With the server down, logout throws IOException, yet the token and login state must
        // still be cleared.
        assertTrue(failure { entitlementManager.logout() } is java.io.IOException)
        assertNull(entitlementManager.accessToken)
        assertEquals(LoginState.LOGGED_OUT, entitlementManager.loginStateFlow.value)
    }

    @Test
    fun loginStateIsKeptAcrossRestartsButNotAnUnfinishedLogin() {
        runBlocking { entitlementManager.loginWithUsernameAndPassword("reader", "") }
        // A freshly built activity gets its own manager, which must read back the stored state
        // with reason USER.
        val restarted = Robolectric.buildActivity(activity.javaClass).setup().get().entitlementManager
        assertEquals(LoginState.LOGGED_IN, restarted.loginStateFlow.value)
        assertEquals(LoginStateChangeReason.USER, restarted.loginStateWithReasonFlow.value.reason)

        // A stored LOGGING_IN state counts as unfinished and must come back as LOGGED_OUT.
        activity.persistentDataService.putString("PREF_ENTITLEMENT_LOGIN_STATE", "LOGGING_IN")
        assertEquals(LoginState.LOGGED_OUT, Robolectric.buildActivity(activity.javaClass).setup().get().entitlementManager.loginStateFlow.value)
    }

    @Test
    fun loginErrorsMapToErrorCodes() {
        fun code(username: String, password: String) =
            (failure { entitlementManager.loginWithUsernameAndPassword(username, password) } as EntitlementLoginFailedException).code
        // nobody gives UNKNOWN_USER, a wrong password gives INVALID_CREDENTIALS, and a stopped
        // server gives ERROR_NETWORK.
        assertEquals(EntitlementErrorCode.UNKNOWN_USER, code("nobody", ""))
        assertEquals(EntitlementErrorCode.INVALID_CREDENTIALS, code("reader", "wrong"))
        server!!.shutdown()
        assertEquals(EntitlementErrorCode.ERROR_NETWORK, code("reader", "secret"))
        // After failed logins only, the tracking parameters must hold just the mode and the
        // forced-login flag, with no login name.
        assertEquals(mapOf("entitlement_forced_login_enabled" to "false", "entitlement_mode" to "login"), entitlementManager.trackingParameters)
    }
}
