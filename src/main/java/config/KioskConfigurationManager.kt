package config

import com.raltalor.purple.android.config.AppConfig

/**
 * The kiosk's configuration, read once from the app's resources by the start.
 */
class KioskConfigurationManager(
    val isEntitlementEnabled: Boolean,
    val isOAuthLoginEnabled: Boolean,
    val isGuestModeEnabled: Boolean,
    val isLoggedIn: Boolean,
    val isForcedLoginEnabled: Boolean,
    val isLoginAllowed: Boolean,
    val baseUrl: String,
    val appConfig: AppConfig?
)
