/*
 * Robolectric tests of the activity's query provider. Each query must carry the app id, the API
 * key and one device id. The subscription context is filled in only after entitlement login,
 * account login and stored codes. Product assignment is checked to need a session.
 */
import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.type.AssignmentMode
import com.raltalor.purple.android.subscription.SubscriptionCodesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val server = TestApp.startServer()
    private val activity = TestApp.launch().get()
    private val queries = activity.queryProvider

    @After
    fun stop() {
        server?.shutdown()
    }

    @Test
    fun queriesCarryTheAppDeviceAndSubscriptionContext() {
        // Before any login, entitlementId and userId are absent. subscriptionCodes is present but
        // empty, because no codes are stored yet.
        val before = queries.settings()
        assertEquals("com.raltalor.purple.android", before.appInfo.appId)
        assertEquals(Optional.present("kiosk-api-key"), before.appInfo.apiKey)
        // Two different queries must report the same device id.
        assertEquals(queries.product("p").deviceInfo.deviceId, before.deviceInfo.deviceId)
        assertEquals(Optional.absent(), before.subscriptionInput.entitlementId)
        assertEquals(Optional.present(emptyList<String>()), before.subscriptionInput.subscriptionCodes)
        assertEquals(Optional.absent(), before.subscriptionInput.userId)

        runBlocking {
            activity.entitlementManager.loginWithUsernameAndPassword("reader", "secret")
            activity.accountService.logIn("account-1")
        }
        // Stored as one comma-separated string, which SubscriptionCodesManager splits into CODE1
        // and CODE2 for the next query.
        activity.persistentDataService.putString(SubscriptionCodesManager.KEY, "CODE1,CODE2")
        val after = queries.settings().subscriptionInput
        assertEquals(Optional.present(activity.entitlementManager.accessToken), after.entitlementId)
        assertEquals(Optional.present(listOf("CODE1", "CODE2")), after.subscriptionCodes)
        assertEquals(Optional.present("account-1"), after.userId)
        assertEquals("account-1", queries.productAssignment(AssignmentMode.ASSIGN).accountId)
        // Codes passed to this query come back as given.
        assertEquals(listOf("X"), queries.subscriptionCodes(listOf("X")).subscriptionCodes)
    }

    @Test
    fun productAssignmentNeedsASession() {
        // Without an account login, the query must throw IllegalStateException.
        assertTrue(runCatching { queries.productAssignment(AssignmentMode.ASSIGN) }.exceptionOrNull() is IllegalStateException)
    }
}
