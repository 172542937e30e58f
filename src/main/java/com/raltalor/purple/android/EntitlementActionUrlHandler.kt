/*
 * Routes entitlement action URLs (token login, logout, showing and cancelling an OAuth login page)
 * and opens the in-app login flow when the login state changes. The handler registers with the
 * ActionUrlManager only while the main activity is started. handleActionUrl moves to a background
 * dispatcher, matches the URI against the entitlement patterns in a fixed order, and hands it to
 * the login, logout or OAuth helper. After login or logout, the handler either forwards a
 * success_url back through the manager or opens the login flow. The patterns it advertises are
 * computed from the kiosk configuration flags at each call.
 */
package com.raltalor.purple.android

import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.common.base.Splitter
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.commons.utils.ActivityUtils
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.entitlement.LoginMode
import com.raltalor.purple.android.tracking.TrackingManager
import config.KioskConfigurationManager
import dispatchers.DispatcherProvider
import events.LoginFailedEvent
import events.LoginSucceededEvent
import kiosk.KioskManager
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import logging.LoggerHolder
import navigation.LoginFlowNavGraphDirection
import patterns.EntitlementActionUrls
import requests.PurpleManagerRequestUrlBuilder
import java.util.regex.Pattern

class EntitlementActionUrlHandler(
    private val mainActivity: MainActivity,
    private val actionUrlManager: ActionUrlManager,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val entitlementManager: EntitlementManager,
    private val kioskManager: KioskManager,
    private val trackingManager: TrackingManager,
    private val purpleManagerRequestUrlBuilder: PurpleManagerRequestUrlBuilder,
    private val dispatcherProvider: DispatcherProvider
) : ActionUrlHandler {

    companion object : LoggerHolder()

    /**
     * Lazy, so the activity's navController is read on first navigation rather than during
     * construction.
     */
    private val navController by lazy {
        mainActivity.navController
    }

    init {
        // Registration follows activity visibility: between onStop and the next onStart, no action
        // URL reaches this handler.
        mainActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                actionUrlManager.removeActionUrlHandler(this@EntitlementActionUrlHandler)
            }

            override fun onStart(owner: LifecycleOwner) {
                actionUrlManager.addActionUrlHandler(this@EntitlementActionUrlHandler)
            }
        })

        // monitor login state changes and open the login flow where required
        mainActivity.lifecycleScope.launch {
            entitlementManager.loginStateWithReasonFlow.collect { loginStateChange ->
                logger.debug("Entitlement Status changed: {}", loginStateChange)

                // An emission with reason NONE reflects the current state rather than a change, so
                // it never triggers navigation.
                if (loginStateChange.reason == EntitlementManager.LoginStateChangeReason.NONE) {
                    logger.debug("Ignore initial login state change")
                    return@collect
                }

                val loginState = loginStateChange.loginState
                val loginStateChangeReason = loginStateChange.reason

                val loggedOut = loginState == EntitlementManager.LoginState.LOGGED_OUT
                val loggedInWithInvalidCredentials =
                    loginState == EntitlementManager.LoginState.LOGGED_IN_INVALID_CREDENTIALS

                val guestModeEnabled = kioskConfigurationManager.isGuestModeEnabled
                val loggedIn = kioskConfigurationManager.isLoggedIn
                val oauthLoginEnabled = kioskConfigurationManager.isOAuthLoginEnabled
                val automatic = loginStateChangeReason == EntitlementManager.LoginStateChangeReason.AUTOMATIC

                // Forced login at app start needs four things: logged out or invalid credentials,
                // guest mode on, the kiosk flag isLoggedIn set, and OAuth off. For example,
                // invalid credentials with OAuth on skip this branch and can still reach the
                // relogin branch below if the reason is AUTOMATIC.
                if ((loggedOut || loggedInWithInvalidCredentials) && guestModeEnabled && loggedIn && !oauthLoginEnabled) {
                    NavHostControllerExt.openLoginFlow(
                        navController,
                        mainActivity,
                        LoginFlowNavGraphDirection.actionToStartLogin(LoginMode.APP_START_LOGIN)
                    )
                } else if (loggedInWithInvalidCredentials && automatic) {
                    NavHostControllerExt.openLoginFlow(
                        navController,
                        mainActivity,
                        LoginFlowNavGraphDirection.actionToLogin(LoginMode.RELOGIN)
                    )
                }
            }
        }
    }

    /**
     * Always returns true, even when token or roles are missing, so a matched login URL is
     * reported as handled whatever its outcome.
     */
    private suspend fun handleEntitlementLogin(actionUri: Uri): Boolean {
        val token = actionUri.getQueryParameter("token")
        val roles = actionUri.getQueryParameter("roles")
        if (token != null && roles != null) {
            val loginName = actionUri.getQueryParameter("login_name")
            val refreshToken = actionUri.getQueryParameter("refresh_token")
            val successUrl = actionUri.getQueryParameter("success_url")
            if (!loginName.isNullOrBlank()) {
                entitlementManager.updateLoginName(loginName)
            }
            // For example, "a,,b" becomes [a, b] and an empty roles string becomes an empty list.
            val roleList = Splitter.on(",").omitEmptyStrings().splitToList(roles)
            // Exceptions are only logged. Any other Throwable is held and rethrown at the end,
            // after the success or failure event has been tracked.
            var error: Throwable? = null
            try {
                entitlementManager.loginWithToken(token, refreshToken, loginName, roleList)
            } catch (e: Exception) {
                logger.logException(e) { "Error during kiosk sync" }
            } catch (t: Throwable) {
                error = t
            }
            // we're still logged in - yay!
            if (entitlementManager.isLoggedIn) {
                logger.debug("Still logging in after subscription check")
                // Turns an in-progress login into a completed one before the success URL is
                // dispatched.
                entitlementManager.markLoggedInIfLoggingIn()
                if (!successUrl.isNullOrBlank()) {
                    logger.debug("Success url provided, calling handleActionUrl")
                    // The success URL is followed only when the login held. It goes back through
                    // the manager, so any registered handler can process it.
                    actionUrlManager.handleActionUrl(
                        ActionUrl(
                            Uri.parse(successUrl),
                            emptyMap()
                        )
                    )
                }
                trackingManager.track(LoginSucceededEvent())
            } else {
                trackingManager.track(LoginFailedEvent())
                logger.warn("Not logged in anymore after kiosk sync - login information was not correct")
            }
            error?.let { throw it }
        } else {
            logger.warn("Entitlement login not possible, token or roles are missing")
        }
        return true
    }

    /**
     * Kiosk sync and success handling run even if logout threw. A non-Exception Throwable is
     * rethrown only after both have run.
     */
    private suspend fun handleEntitlementLogout(actionUri: Uri): Boolean {
        val successUrl = actionUri.getQueryParameter("success_url")
        var error: Throwable? = null
        try {
            entitlementManager.logout()
        } catch (e: Exception) {
            logger.logException(e) { "Error during kiosk sync" }
        } catch (t: Throwable) {
            error = t
        }
        kioskManager.sync()
        handleSuccessUrl(successUrl)
        error?.let { throw it }
        return true
    }

    /**
     * When guest mode and the kiosk isLoggedIn flag are both set, the login flow opens and any
     * success URL is ignored.
     */
    private fun handleSuccessUrl(successUrl: String?) {
        val isGuestModeEnabled = kioskConfigurationManager.isGuestModeEnabled
        val isLoggedIn = kioskConfigurationManager.isLoggedIn

        if (isGuestModeEnabled && isLoggedIn) {
            NavHostControllerExt.openLoginFlow(
                navController,
                mainActivity,
                LoginFlowNavGraphDirection.actionToLogin(LoginMode.APP_START_LOGIN)
            )
        } else if (!successUrl.isNullOrBlank()) {
            // Uses the manager's blocking entry point because this function is not suspending.
            actionUrlManager.handleActionUrlBlocking(ActionUrl(successUrl.toUri(), mapOf()))
        }
    }

    /**
     * Returns false when entitlement or OAuth login is disabled, so handleActionUrl reports the
     * URL as unhandled.
     */
    private fun openLoginActivity(actionUrl: ActionUrl): Boolean {
        if (kioskConfigurationManager.isEntitlementEnabled &&
            kioskConfigurationManager.isOAuthLoginEnabled
        ) {
            val successUrl = actionUrl.uri.getQueryParameter("success_url")
            // Builds the base URL extended with the path entitlement/oauth/login, adds the default
            // request parameters, and then adds successURL only when the incoming success_url is
            // non-blank.
            val loginUri = kioskConfigurationManager.baseUrl.toUri().buildUpon().apply {
                appendPath("entitlement")
                appendPath("oauth")
                appendPath("login")
                purpleManagerRequestUrlBuilder.appendDefaultParameters(this)
                if (!successUrl.isNullOrBlank()) {
                    appendQueryParameter("successURL", successUrl)
                }
            }.build()
            // The result of opening the external URL becomes the handled result for this action.
            return ActivityUtils.openUrl(
                mainActivity,
                loginUri.toString(),
                Intent.FLAG_ACTIVITY_NEW_TASK,
                Intent.FLAG_ACTIVITY_NO_HISTORY
            )
        }
        return false
    }

    /**
     * Rebuilt on every call, so flag changes take effect immediately. The OAuth patterns are
     * offered only when entitlement is also enabled.
     */
    override fun getSupportedActionUrls(): List<Pattern> {
        val supportedActions = mutableListOf<Pattern>()
        if (kioskConfigurationManager.isEntitlementEnabled) {
            supportedActions.add(EntitlementActionUrls.LOGIN)
            supportedActions.add(EntitlementActionUrls.LOGOUT)

            if (kioskConfigurationManager.isOAuthLoginEnabled) {
                supportedActions.add(EntitlementActionUrls.SHOW_OAUTH_LOGIN)
                supportedActions.add(EntitlementActionUrls.CANCEL_OAUTH_LOGIN)
            }
        }
        return supportedActions
    }

    /**
     * Patterns are tested in order and the first match wins. The configuration flags are not
     * rechecked here, except inside openLoginActivity.
     */
    override suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        return withContext(dispatcherProvider.background()) {
            val uri = actionUrl.uri
            if (EntitlementActionUrls.LOGIN.matcher(uri.toString()).matches()) {
                handleEntitlementLogin(uri)
            } else if (EntitlementActionUrls.LOGOUT.matcher(uri.toString()).matches()) {
                handleEntitlementLogout(uri)
            } else if (EntitlementActionUrls.SHOW_OAUTH_LOGIN.matcher(uri.toString()).matches()) {
                openLoginActivity(actionUrl)
            } else if (EntitlementActionUrls.CANCEL_OAUTH_LOGIN.matcher(uri.toString()).matches()) {
                // Nothing to be done here.
                true
            } else {
                // No entitlement pattern matched, so the URL is reported as not handled.
                false
            }
        }
    }
}
