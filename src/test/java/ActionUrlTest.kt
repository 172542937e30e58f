/*
 * Robolectric tests of action URL handling. Each test opens URLs through the launched activity, or
 * calls the action URL manager or an EntitlementActionUrlHandler directly. It then checks login
 * state, navigation, started intents and which Recorder saw which URL. Every instance starts the
 * server and launches the activity in its field initialisers, and the server is shut down after
 * each test. open() delivers a URL as a new intent and passes its condition on to TestApp.settle.
 */
import com.raltalor.purple.android.device.DeviceIdManager
import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.EntitlementActionUrlHandler
import com.raltalor.purple.android.MainActivity
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import com.raltalor.purple.android.tracking.TrackingManager
import config.KioskConfigurationManager
import dispatchers.DispatcherProvider
import java.util.regex.Pattern
import kotlin.concurrent.thread
import kiosk.KioskManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import patterns.EntitlementActionUrls
import requests.PurpleManagerRequestUrlBuilder

@RunWith(RobolectricTestRunner::class)
class ActionUrlTest {
    /**
     * May be null, hence the safe call on shutdown after each test.
     */
    private val server = TestApp.startServer()
    private val controller = TestApp.launch()
    private val activity = controller.get()
    private val entitlementManager = activity.entitlementManager

    /** Records the URLs it is given and takes those that match [takes]. */
    private class Recorder(private val takes: String = ".*", private val badge: Int? = null) : ActionUrlHandler {
        val urls = mutableListOf<String>()
        /**
         * The default ".*" takes every URL, which makes a Recorder a catch-all.
         */
        override fun getSupportedActionUrls() = listOf(Pattern.compile(takes))
        override suspend fun handleActionUrl(actionUrl: ActionUrl) =
            actionUrl.uri.toString().matches(Regex(takes)).also { urls.add(actionUrl.uri.toString()) }
        /**
         * Null when no badge is given, so this handler offers no count.
         */
        override fun getBadgeCountForTargetUrl(targetUrl: String) = badge?.let { flowOf(it) }
    }

    @After
    fun stop() {
        server?.shutdown()
    }

    /**
     * done defaults to a condition that never holds.
     */
    private fun open(url: String, done: () -> Boolean = { false }) {
        controller.newIntent(TestApp.intent(url))
        TestApp.settle(done = done)
    }

    /**
     * Arguments are positional: entitlement, OAuth, guest mode, logged-in (given as guestLogin),
     * forced login off, login allowed, the base URL and no app config.
     */
    private fun config(entitlement: Boolean = true, oauth: Boolean = true, guest: Boolean = true, guestLogin: Boolean = false) =
        KioskConfigurationManager(entitlement, oauth, guest, guestLogin, false, true, "http://localhost:8089/", null)

    /**
     * A handler with its own config, so tests can check supported patterns and guest-mode logout
     * apart from the handler the activity registers.
     */
    private fun handler(config: KioskConfigurationManager) = EntitlementActionUrlHandler(
        activity, activity.actionUrlManager, config, entitlementManager, KioskManager(), TrackingManager(),
        PurpleManagerRequestUrlBuilder("app", "1", "android", DeviceIdManager(activity.persistentDataService)), DispatcherProvider()
    )

    @Test
    fun loginUrlLogsInAndFollowsTheSuccessUrl() {
        val recorder = Recorder("purple://kiosk/.*").also { activity.actionUrlManager.addActionUrlHandler(it) }
        val (token, refreshToken) = TestApp.issueTokens()
        open("purplekiosk://entitlement/login?token=$token&refresh_token=$refreshToken&roles=a&login_name=reader" +
            "&success_url=purplekiosk://kiosk/issue") { recorder.urls.isNotEmpty() }
        assertEquals(LoginState.LOGGED_IN, entitlementManager.loginStateFlow.value)
        assertEquals("reader", entitlementManager.loginName)
        assertEquals(listOf("purple://kiosk/issue"), recorder.urls)
    }

    @Test
    fun loginUrlWithAnUnknownTokenAsksToLogInAgain() {
        // An unknown token must leave the state LOGGED_IN_INVALID_CREDENTIALS, and the login
        // screen must show the relogin title.
        open("purple://entitlement/login?token=unknown&roles=a") { activity.navController.currentDestination?.label == "login" }
        assertEquals(LoginState.LOGGED_IN_INVALID_CREDENTIALS, entitlementManager.loginStateFlow.value)
        assertTrue(activity.getString(com.raltalor.purple.android.R.string.login_title_relogin) in TestApp.texts(activity.window.decorView))
    }

    @Test
    fun loginUrlWithoutRolesOnlyWarns() {
        // Without a roles parameter, no access token may be set.
        open("purple://entitlement/login?token=t")
        assertNull(entitlementManager.accessToken)
    }

    @Test
    fun logoutUrlLogsOutOnTheServerAndLocally() {
        val (token, refreshToken) = TestApp.issueTokens()
        open("purple://entitlement/login?token=$token&refresh_token=$refreshToken&roles=a") { entitlementManager.isAlreadyLoggedIn }
        open("purple://entitlement/logout") { entitlementManager.loginStateFlow.value == LoginState.LOGGED_OUT }
        assertNull(entitlementManager.accessToken)
        // The server answering 403 for the old token checks that logout reached the server, not
        // only the local state.
        assertEquals(403, TestApp.post("http://localhost:8089/entitlement/verify", "token" to token).first)
    }

    @Test
    fun blockingHandlingOnTheMainThreadWaitsForASuspendingHandler() {
        val (token, _) = TestApp.issueTokens()
        // stops a hang after 10 s
        val main = Thread.currentThread()
        // Interrupts the test thread after 10 000 ms if the blocking call has not returned.
        // runCatching swallows the InterruptedException when the finally block stops the watchdog
        // first.
        val watchdog = thread { runCatching { Thread.sleep(10_000); main.interrupt() } }
        try {
            // Called on the main thread, the blocking call must wait for the suspending login to
            // finish and then return true.
            assertTrue(activity.actionUrlManager.handleActionUrlBlocking(ActionUrl(Uri.parse("purple://entitlement/login?token=$token&roles=a"), emptyMap())))
        } finally {
            watchdog.interrupt()
        }
        assertTrue(entitlementManager.isAlreadyLoggedIn)
    }

    @Test
    fun logoutInGuestModeWithLoginOpensTheLoginFlow() {
        // OAuth is off and the logged-in flag is on, with guest mode on by default.
        val guestHandler = handler(config(oauth = false, guestLogin = true))
        val (token, _) = TestApp.issueTokens()
        open("purple://entitlement/login?token=$token&roles=a") { entitlementManager.isAlreadyLoggedIn }
        // Calls this separate handler directly, not the one the activity registered.
        runBlocking { guestHandler.handleActionUrl(ActionUrl(Uri.parse("purple://entitlement/logout"), emptyMap())) }
        TestApp.settle { activity.navController.currentDestination?.label == "login" }
        assertEquals("login", activity.navController.currentDestination?.label)
    }

    @Test
    fun oauthShowUrlOpensTheServersLoginPage() {
        open("purple://entitlement/oauth/login?success_url=purple://kiosk")
        val url = shadowOf(activity).nextStartedActivity.data.toString()
        // The login page must carry the default app, version, platform and device parameters.
        assertTrue(url, url.startsWith("http://localhost:8089/entitlement/oauth/login?appId=com.raltalor.purple.android&appVersion=1.0&platform=android&deviceId="))
        // The success URL must come last, percent-encoded as successURL.
        assertTrue(url, url.endsWith("&successURL=purple%3A%2F%2Fkiosk"))
    }

    @Test
    fun supportedPatternsFollowTheConfiguration() {
        // the start registers its handler while the activity is started
        assertEquals(4, activity.actionUrlManager.supportedActionUrlsFlow.value.size)
        // Stopping the activity must remove its handler, leaving no patterns.
        controller.pause().stop()
        assertEquals(0, activity.actionUrlManager.supportedActionUrlsFlow.value.size)
        // With entitlement off there are no patterns, and with OAuth off only LOGIN and LOGOUT
        // remain, in that order.
        assertEquals(emptyList<Pattern>(), handler(config(entitlement = false)).getSupportedActionUrls())
        assertEquals(listOf(EntitlementActionUrls.LOGIN, EntitlementActionUrls.LOGOUT), handler(config(oauth = false)).getSupportedActionUrls())
        assertEquals(4, handler(config()).getSupportedActionUrls().size)
    }

    @Test
    fun handlersAreAskedInOrderUntilOneTakesTheUrl() {
        val first = Recorder("purple://a.*")
        val second = Recorder(badge = 3)
        activity.actionUrlManager.addActionUrlHandler(first)
        activity.actionUrlManager.addActionUrlHandler(second)
        // The four patterns of the activity's handler plus one from each recorder give 6.
        assertEquals(6, activity.actionUrlManager.supportedActionUrlsFlow.value.size)
        open("purple://a")
        open("purple://b")
        assertEquals(listOf("purple://a", "purple://b"), first.urls)
        assertEquals(listOf("purple://b"), second.urls)
        // Only second has a badge, so the count for any target is its 3.
        runBlocking { assertEquals(3, activity.actionUrlManager.getBadgeCountForTargetUrl("x")!!.first()) }
    }

    @Test
    fun linksAreNormalisedAndOnlyOtherAppsLinksGoToTheSystem() {
        val recorder = Recorder().also { activity.actionUrlManager.addActionUrlHandler(it) }
        open("PurpleKiosk://x?bundleId=com.raltalor.purple.android&a=1")
        open("purplekiosk://y?bundleId=other.app")
        assertEquals(listOf("purple://x?a=1"), recorder.urls)
        // A bundleId naming another app is not handled in-app. It goes out as an ACTION_VIEW
        // intent with its query kept.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("purple://y?bundleId=other.app", intent.data.toString())
    }

    @Test
    fun onlyActionUrlsRunAsync() {
        val recorder = Recorder().also { activity.actionUrlManager.addActionUrlHandler(it) }
        assertFalse(activity.actionUrlManager.handleActionUrlAsync(ActionUrl(Uri.parse("https://example.com"), emptyMap())))
        assertTrue(activity.actionUrlManager.handleActionUrlAsync(ActionUrl(Uri.parse("purple://z"), emptyMap())))
        TestApp.settle(500)
        assertEquals(listOf("purple://z"), recorder.urls)
    }
}
