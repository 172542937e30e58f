package com.raltalor.purple.android.consent

import android.app.Activity
import android.app.Application
import kotlinx.coroutines.flow.Flow

/**
 * A consent management platform: the consent of the user for each vendor. A platform named in the
 * manifest is built with its (Application) constructor.
 */
abstract class ConsentManagementPlatform(application: Application) {
    /**
     * application is only a constructor parameter, not a property, so a subclass that needs it
     * keeps its own reference.
     */
    abstract fun getConsentStatus(vendorId: String): ConsentStatus

    abstract fun consentChanges(): Flow<ConsentChange>

    abstract fun getConsentInfo(vendorId: String): ConsentInfo

    /**
     * The only suspending member; the screens report their results through flows instead.
     */
    abstract suspend fun grantConsent(activity: Activity, vendorId: String, purposeIds: List<String>)

    abstract fun showConsentScreen(activity: Activity): Flow<ConsentScreenResult>

    abstract fun showPrivacySettings(activity: Activity): Flow<ConsentScreenResult>
}

object ConsentChange

data class ConsentInfo(val vendorId: String, val granted: Boolean, val purposes: List<String>)

sealed class ConsentScreenResult {
    object Dismissed : ConsentScreenResult()
}

enum class ConsentStatus { GRANTED, NOT_GRANTED }
