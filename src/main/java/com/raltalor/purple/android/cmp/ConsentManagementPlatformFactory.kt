/*
 * Chooses the consent management platform: a class name in the application's manifest metadata
 * selects a custom implementation created by reflection. If there is no name, or anything fails,
 * the built-in default backed by the settings manager is returned. customPlatformLoaded records
 * whether the custom branch succeeded.
 */
package com.raltalor.purple.android.cmp

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.raltalor.purple.android.app.CrashReportManager
import com.raltalor.purple.android.config.SettingsManager
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import logging.LoggerHolder

class ConsentManagementPlatformFactory(
    private val application: Application,
    private val settingsManager: SettingsManager
) {

    /**
     * Evaluated inside the try below, so a missing metadata bundle fails there and yields the
     * default; a Kotlin lazy whose initializer throws runs again on next access.
     */
    private val consentManagementPlatformClassName by lazy {
        val applicationInfo: ApplicationInfo = application.packageManager.getApplicationInfo(
            application.packageName,
            PackageManager.GET_META_DATA
        )
        applicationInfo.metaData.getString("com.raltalor.purple.android.consent.ConsentManagementPlatform")
    }

    /**
     * Becomes true only after a custom class was constructed and is never reset.
     */
    var customPlatformLoaded: Boolean = false
        private set

    fun createConsentManagementPlatform(): ConsentManagementPlatform {
        return try {
            val className = consentManagementPlatformClassName
            if (className.isNullOrBlank()) {
                DefaultConsentManagementPlatform(
                    application = application,
                    settingsManager = settingsManager
                )
            } else {
                // The class must extend ConsentManagementPlatform and have a public constructor
                // taking only an Application; otherwise the resulting exception reaches the catch.
                application.classLoader.loadClass(className)
                    .asSubclass(ConsentManagementPlatform::class.java)
                    .getConstructor(Application::class.java)
                    .newInstance(application).also { customPlatformLoaded = true }
            }
        } catch (e: Exception) {
            CrashReportManager.logException("Could not create consent management platform: ${e.message}", e)
            DefaultConsentManagementPlatform(
                application = application,
                settingsManager = settingsManager
            )
        }
    }

    companion object : LoggerHolder()
}
