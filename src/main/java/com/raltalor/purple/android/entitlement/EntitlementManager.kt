/*
 * Declares the entitlement login contract. Synchronous properties give the current state and
 * tokens, two StateFlows publish state changes, and suspend functions perform the logins,
 * verification, token refresh and logout. The nested enums decode stored names leniently, falling
 * back to a default instead of throwing.
 */
package com.raltalor.purple.android.entitlement

import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.StateFlow

/**
 * The entitlement login of the app: its state, its tokens and the logins and logout against the
 * entitlement server.
 */
interface EntitlementManager {
    val isLoggedIn: Boolean
    val isLoggingIn: Boolean
    val isAlreadyLoggedIn: Boolean
    val loginStateFlow: StateFlow<LoginState>
    val loginStateWithReasonFlow: StateFlow<LoginStateWithReason>
    val refreshToken: String?
    val accessToken: String?
    val roles: List<String>
    val loginName: String?
    val entitlementType: EntitlementType
    val trackingParameters: Map<String, String>

    suspend fun logout(): LogoutResult
    suspend fun verifyLogin(): LoginResult
    fun updateAccessToken(accessToken: String?)
    fun updateLoginName(loginName: String?)
    suspend fun refreshAccessToken(): LoginResult
    fun markLoggedInIfLoggingIn()
    fun isLoginAvailable(): Boolean
    suspend fun loginWithUsernameAndPassword(username: String, password: String?): LoginResult
    suspend fun loginWithOAuth(activity: ComponentActivity): LoginResult
    suspend fun loginWithToken(accessToken: String, refreshToken: String?, loginName: String?, roles: List<String>): LoginResult

    enum class LoginState {
        LOGGED_OUT, LOGGING_IN, LOGGED_IN, LOGGED_IN_INVALID_CREDENTIALS, LOGGING_OUT;

        companion object {
            /**
             * Unlike valueOf, an unknown name gives LOGGED_OUT instead of an exception; for
             * example, fromName("LOGGED") gives LOGGED_OUT.
             */
            fun fromName(name: String): LoginState = entries.firstOrNull { it.name == name } ?: LOGGED_OUT
        }
    }

    enum class LoginStateChangeReason {
        NONE, USER, AUTOMATIC;

        companion object {
            /**
             * Uses the same lenient lookup: any unknown name gives NONE.
             */
            fun fromName(name: String): LoginStateChangeReason = entries.firstOrNull { it.name == name } ?: NONE
        }
    }

    enum class EntitlementType { NORMAL, OAUTH }
}

/**
 * Pairs a login state with why it changed, the value carried by loginStateWithReasonFlow.
 */
data class LoginStateWithReason(
    val loginState: EntitlementManager.LoginState,
    val reason: EntitlementManager.LoginStateChangeReason
)

enum class LoginMode { APP_START_LOGIN, RELOGIN }
