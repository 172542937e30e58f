import com.raltalor.purple.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start command (see README): launches the app under Robolectric with the stand-in entitlement
 * server, optionally with the action URL `-Durl=...`, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // -Dusers takes space-separated users, each parsed by User.parse; without it the default
        // users apply.
        val users = System.getProperty("users")?.split(' ')?.map(stubs.EntitlementServer.User::parse)
        val server = TestApp.startServer(users ?: TestApp.users)
        // A missing or blank -Durl launches with no action URL.
        val activity = TestApp.launch(System.getProperty("url")?.takeIf { it.isNotBlank() }).get()
        TestApp.settle(3000)
        println("== Screen: " + TestApp.texts(activity.window.decorView))
        println("== Destination: " + activity.navController.currentDestination?.label)
        println("== Login state: " + activity.entitlementManager.loginStateWithReasonFlow.value + ", roles " + activity.entitlementManager.roles)
        server?.shutdown()
    }
}
