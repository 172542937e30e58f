/*
 * Runs the app from a cold start in two ways. With no link, the kiosk must be the first
 * destination and be shown. Through a login deep link carrying a token from the entitlement
 * server, the entitlement manager must end logged in with the link's roles. The server is started
 * for each test and shut down after it.
 */
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = TestApp.startServer()

    @After
    fun stop() {
        server?.shutdown()
    }

    @Test
    fun startsOnTheKioskScreen() {
        val activity = TestApp.launch().get()
        assertEquals("kiosk", activity.navController.currentDestination?.label)
        assertTrue("Kiosk" in TestApp.texts(activity.window.decorView))
    }

    @Test
    fun deepLinkWithAnIssuedTokenLogsIn() {
        val (token, _) = TestApp.issueTokens()
        val activity = TestApp.launch("purplekiosk://entitlement/login?token=$token&roles=a,b").get()
        // The login finishes in background work, so the test polls until the manager reports it or
        // the 2000 ms default runs out. The assertions follow.
        TestApp.settle { activity.entitlementManager.isAlreadyLoggedIn }
        assertEquals(LoginState.LOGGED_IN, activity.entitlementManager.loginStateFlow.value)
        assertEquals(listOf("a", "b"), activity.entitlementManager.roles)
    }
}
