/*
 * Robolectric tests of the consent platform the activity builds. Its status follows the tracking
 * setting in the settings manager. It emits one change when that setting changes, and it refuses
 * to grant consent itself. The factory test writes a platform class name into the app's manifest
 * meta-data. A loadable class must then be built, while an unknown name must fall back to
 * DefaultConsentManagementPlatform with a logged report.
 */
import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.raltalor.purple.android.R
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.cmp.DefaultConsentManagementPlatform
import com.raltalor.purple.android.consent.ConsentChange
import com.raltalor.purple.android.consent.ConsentInfo
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.consent.ConsentScreenResult
import com.raltalor.purple.android.consent.ConsentStatus
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val activity = TestApp.launch().get()
    private val platform = activity.consentManagementPlatform
    /**
     * The settings key whose value decides every vendor's consent status.
     */
    private val trackingKey = activity.getString(R.string.tracking_enabled_key)

    /** A platform that an app names in its manifest. */
    class NamedPlatform(application: Application) : ConsentManagementPlatform(application) {
        // Every method returns a constant or an empty flow, so the factory test only checks which
        // class was built.
        override fun getConsentStatus(vendorId: String) = ConsentStatus.NOT_GRANTED
        override fun consentChanges() = emptyFlow<ConsentChange>()
        override fun getConsentInfo(vendorId: String) = ConsentInfo(vendorId, false, emptyList())
        override suspend fun grantConsent(activity: Activity, vendorId: String, purposeIds: List<String>) = Unit
        override fun showConsentScreen(activity: Activity) = emptyFlow<ConsentScreenResult>()
        override fun showPrivacySettings(activity: Activity) = emptyFlow<ConsentScreenResult>()
    }

    @Test
    fun trackingSettingGivesTheConsent() {
        val changes = mutableListOf<ConsentChange>()
        // Collects while the test goes on, so the settle below lets the change reach the list.
        activity.lifecycleScope.launch { platform.consentChanges().collect { changes.add(it) } }
        assertEquals(ConsentStatus.GRANTED, platform.getConsentStatus("vendor"))
        // Tracking starts enabled and is stored as the string "true", so any vendor is GRANTED.
        assertEquals("true", activity.settingsManager.getString(trackingKey))
        activity.settingsManager.putBoolean(trackingKey, false)
        TestApp.settle(200)
        // With tracking off, every vendor is NOT_GRANTED, getConsentInfo reports no consent and no
        // purposes, and exactly one change is collected.
        assertEquals(ConsentStatus.NOT_GRANTED, platform.getConsentStatus("vendor"))
        assertEquals(ConsentInfo("other", false, emptyList()), platform.getConsentInfo("other"))
        assertEquals(1, changes.size)
    }

    @Test
    fun onlyTheTrackingSettingEmitsAChangeAndLateCollectorsGetIt() {
        val changes = mutableListOf<ConsentChange>()
        activity.lifecycleScope.launch { platform.consentChanges().collect { changes.add(it) } }
        // A key other than the tracking key must emit nothing.
        activity.settingsManager.putBoolean("other", true)
        TestApp.settle(200)
        assertEquals(0, changes.size)
        activity.settingsManager.putBoolean(trackingKey, false)
        // first() on a new collection still gets the earlier change, so the flow gives its latest
        // value to late collectors.
        runBlocking { assertEquals(ConsentChange, platform.consentChanges().first()) }
        assertEquals(ConsentScreenResult.Dismissed, runBlocking { platform.showConsentScreen(activity).first() })
        // The default platform can only be dismissed, and granting consent must throw
        // UnsupportedOperationException.
        assertTrue(runCatching { runBlocking { platform.grantConsent(activity, "v", emptyList()) } }.exceptionOrNull() is UnsupportedOperationException)
    }

    @Test
    fun factoryBuildsTheNamedPlatformOrFallsBackToTheDefault() {
        val metaData = Bundle()
        // Replaces the package's meta-data bundle, so the factory reads the class names put in
        // below.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData = metaData
        fun create() = ConsentManagementPlatformFactory(activity.application, activity.settingsManager)

        // The meta-data key is the ConsentManagementPlatform class name, and its value names the
        // class to build.
        metaData.putString("com.raltalor.purple.android.consent.ConsentManagementPlatform", NamedPlatform::class.java.name)
        val named = create()
        assertTrue(named.createConsentManagementPlatform() is NamedPlatform)
        assertTrue(named.customPlatformLoaded)

        // An unknown class name must make the factory fall back and log the name under the
        // CrashReportManager tag.
        metaData.putString("com.raltalor.purple.android.consent.ConsentManagementPlatform", "no.such.Platform")
        val fallback = create()
        assertTrue(fallback.createConsentManagementPlatform() is DefaultConsentManagementPlatform)
        assertFalse(fallback.customPlatformLoaded)
        assertTrue(ShadowLog.getLogsForTag("CrashReportManager").any { "no.such.Platform" in it.msg })
    }
}
