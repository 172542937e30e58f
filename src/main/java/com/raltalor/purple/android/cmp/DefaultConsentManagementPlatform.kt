/*
 * Gives one app-wide consent answer from the tracking-enabled setting: every vendor is granted
 * when it is true and refused when it is false. It listens to the settings manager and emits a
 * ConsentChange whenever that setting changes. Granting consent is not supported, and the consent
 * screens show nothing.
 */
package com.raltalor.purple.android.cmp

import android.app.Activity
import android.app.Application
import androidx.annotation.Keep
import com.raltalor.purple.android.config.SettingsManager
import com.raltalor.purple.android.consent.ConsentChange
import com.raltalor.purple.android.consent.ConsentInfo
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.consent.ConsentScreenResult
import com.raltalor.purple.android.consent.ConsentStatus
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import com.raltalor.purple.android.R

@Suppress("OverridingDeprecatedMember")
@Keep
class DefaultConsentManagementPlatform(
    application: Application,
    private val settingsManager: SettingsManager
) :
    ConsentManagementPlatform(application),
    SettingsManager.Listener {

    private val trackingEnabledKey by lazy {
        application.getString(R.string.tracking_enabled_key)
    }

    /**
     * replay = 1 with DROP_OLDEST lets tryEmit succeed without suspending and keeps only the
     * latest change, which a new collector receives at once.
     */
    private val consentChangedFlow =
        MutableSharedFlow<ConsentChange>(replay = 1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * When no value is stored yet, seeds the setting with true, then registers for change
     * callbacks; this class never removes the listener.
     */
    init {
        if (settingsManager.getString(trackingEnabledKey) == null) {
            settingsManager.putBoolean(trackingEnabledKey, true)
        }
        settingsManager.addListener(this)
    }

    override fun getConsentStatus(vendorId: String): ConsentStatus {
        return if (isTrackingEnabled()) {
            ConsentStatus.GRANTED
        } else {
            ConsentStatus.NOT_GRANTED
        }
    }

    /**
     * Other keys are ignored; the emitted object carries no value, so collectors read the status
     * again.
     */
    override fun onSettingChanged(key: String) {
        if (key == trackingEnabledKey)
            consentChangedFlow.tryEmit(ConsentChange)
    }

    /**
     * The default of true matches the value seeded in init.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun isTrackingEnabled() =
        settingsManager.getBoolean(trackingEnabledKey, true)

    override fun consentChanges(): Flow<ConsentChange> {
        return consentChangedFlow
    }

    /**
     * The same tracking flag is reported for any vendorId, with an empty list as the third value.
     */
    override fun getConsentInfo(vendorId: String): ConsentInfo {
        return ConsentInfo(vendorId, isTrackingEnabled(), emptyList())
    }

    override suspend fun grantConsent(
        activity: Activity,
        vendorId: String,
        purposeIds: List<String>
    ) {
        throw UnsupportedOperationException("This implementation cannot grant consents.")
    }

    /**
     * Both screen methods return a flow with a single Dismissed result.
     */
    override fun showConsentScreen(activity: Activity) = flowOf(ConsentScreenResult.Dismissed)

    override fun showPrivacySettings(activity: Activity) = flowOf(ConsentScreenResult.Dismissed)
}
