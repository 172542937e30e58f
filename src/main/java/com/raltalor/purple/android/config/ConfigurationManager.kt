package com.raltalor.purple.android.config

/**
 * The app's configuration, read once from the app's resources by the start.
 */
class ConfigurationManager(val appConfig: AppConfig?, val domain: String, val releaseMode: ReleaseMode)

/**
 * The constant names must match the release_mode resource exactly, since the start reads it with
 * valueOf.
 */
enum class ReleaseMode { TEST, LIVE }

/**
 * The app configuration that both configuration managers read.
 */
data class AppConfig(
    val sharingConfig: SharingConfig?,
    val urlTemplate: String?,
    val pageUrlTemplate: String?,
    val entitlementConfig: EntitlementConfig?
)

data class SharingConfig(val issueUrlTemplate: String?)

data class EntitlementConfig(val mode: String?)
