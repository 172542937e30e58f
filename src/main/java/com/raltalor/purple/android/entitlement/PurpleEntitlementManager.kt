/*
 * Keeps the user's entitlement session: the access token, refresh token and login name are
 * persisted in PersistentDataService under fixed keys, and a login state with its change reason is
 * mirrored in two StateFlows. Each login path (username/password, token, OAuth through the browser
 * and an action URL callback) moves the state to LOGGING_IN. It then either stores tokens and
 * roles through UserManager or falls back to LOGGED_OUT. verifyLogin and refreshAccessToken call
 * the entitlement API; a 403 becomes LOGGED_IN_INVALID_CREDENTIALS, and mapToApiError and
 * parseApiError turn Retrofit failures into EntitlementApiError. The HAS_ENTITLEMENT_LOGIN
 * tracking flag is set at construction and on login, and is cleared whenever the access token is
 * removed.
 */
package com.raltalor.purple.android.entitlement

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.commons.utils.ActivityUtils
import com.raltalor.purple.android.tracking.TrackingManager
import java.io.IOException
import java.util.UUID
import java.util.regex.Pattern
import config.KioskConfigurationManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.LoggerHolder
import metadata.MetadataManager
import okhttp3.ResponseBody
import persistence.PersistentDataService
import requests.RequestUrlBuilder
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import urls.AsyncActionChecker

public class PurpleEntitlementManager(
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val persistentDataService: PersistentDataService,
    private val retrofit: Retrofit,
    private val entitlementAPI: EntitlementApi,
    private val trackingManager: TrackingManager,
    private val userManager: UserManager,
    metadataManager: MetadataManager,
    private val purpleManagerRequestUrlBuilder: RequestUrlBuilder,
    private val actionUrlManager: ActionUrlManager
) : EntitlementManager, MetadataManager.Listener {

    companion object : LoggerHolder() {
        /**
         * Empty annotation array handed to retrofit.responseBodyConverter in parseApiError, so the
         * converter is looked up for EntitlementApiError with no extra qualifiers.
         */
        private val NO_ANNOTATIONS = arrayOf<Annotation>()
    }

    /**
     * Seeded from persistence at construction. loadLoginState runs again for the reason flow
     * below; if nothing was persisted, the first call writes a default, so both calls agree.
     */
    private val mutableLoginStateFlow: MutableStateFlow<EntitlementManager.LoginState> = MutableStateFlow(loadLoginState())

    private val mutableLoginStateWithReasonFlow: MutableStateFlow<LoginStateWithReason> =
        MutableStateFlow(LoginStateWithReason(loadLoginState(), loadLoginStateChangeReason()))

    /**
     * Depends only on a non-blank stored access token, not on the login state, so a
     * LOGGED_IN_INVALID_CREDENTIALS session with a token still counts as logged in here.
     */
    public override val isLoggedIn: Boolean
        get() = !accessToken.isNullOrBlank()

    public override val isLoggingIn: Boolean
        get() = loginStateFlow.value == EntitlementManager.LoginState.LOGGING_IN

    public override val loginStateFlow: StateFlow<EntitlementManager.LoginState> = mutableLoginStateFlow

    /**
     * Unlike isLoggedIn, this checks the state flow; a stored token with state LOGGED_OUT is not
     * "already logged in".
     */
    public override val isAlreadyLoggedIn: Boolean
        get() = loginStateFlow.value == EntitlementManager.LoginState.LOGGED_IN

    public override val loginStateWithReasonFlow: StateFlow<LoginStateWithReason> = mutableLoginStateWithReasonFlow

    public override val refreshToken: String?
        get() = persistentDataService.getString("PREF_ENTITLEMENT_REFRESH_TOKEN", null)

    public override val accessToken: String?
        get() = persistentDataService.getString("PREF_ENTITLEMENT_ACCESS_TOKEN", null)

    public override val roles: List<String>
        get() = userManager.rolesFlow.value

    public override val loginName: String?
        get() = persistentDataService.getString("PREF_ENTITLEMENT_USERNAME", null)

    /**
     * Persists state and reason before publishing. The reason flow is updated before the plain
     * state flow, so a collector of loginStateFlow already sees the matching reason in
     * loginStateWithReasonFlow.
     */
    public fun setLoginState(
        loginState: EntitlementManager.LoginState,
        loginStateChangeReason: EntitlementManager.LoginStateChangeReason
    ) {
        saveLoginState(loginState)
        saveLoginStateChangeReason(loginStateChangeReason)
        this.mutableLoginStateWithReasonFlow.value = LoginStateWithReason(loginState, loginStateChangeReason)
        this.mutableLoginStateFlow.value = loginState
    }

    /**
     * Re-evaluated from the kiosk configuration on every read, so it follows configuration changes
     * without caching.
     */
    public override val entitlementType: EntitlementManager.EntitlementType
        get() = if (kioskConfigurationManager.isOAuthLoginEnabled) {
            EntitlementManager.EntitlementType.OAUTH
        } else {
            EntitlementManager.EntitlementType.NORMAL
        }

    init {
        // Syncs the tracking flag with a token restored from a previous run; later logins set it
        // true and clearAccessToken sets it false.
        trackingManager.setFlag("HAS_ENTITLEMENT_LOGIN", isLoggedIn)
        metadataManager.addListener(this)
    }

    /**
     * Holds at most three keys. Example: forced login off, no app config and no token gives
     * {entitlement_forced_login_enabled=false, entitlement_mode=none}. entitlement_login is added
     * only when a token exists and a login name is stored.
     */
    public override val trackingParameters: Map<String, String>
        get() {
            val parameters = HashMap<String, String>(5)
            parameters["entitlement_forced_login_enabled"] =
                kioskConfigurationManager.isForcedLoginEnabled.toString()
            val entitlementConfig = kioskConfigurationManager.appConfig?.entitlementConfig
            val mode = entitlementConfig?.mode ?: "none"
            parameters["entitlement_mode"] = mode

            if (isLoggedIn) {
                loginName?.let { parameters["entitlement_login"] = it }
            }
            return parameters
        }

    public override suspend fun logout(): LogoutResult {
        val token = accessToken
        // Without a token there is nothing to revoke: local data is wiped and Success is returned
        // with no network call and no state change.
        if (token.isNullOrBlank()) {
            clearAccessToken()
            clearRefreshToken()
            clearLoginName()
            userManager.updateRoles(emptyList())
            return PurpleLogoutResult.Success
        }

        setLoginState(EntitlementManager.LoginState.LOGGING_OUT, EntitlementManager.LoginStateChangeReason.USER)

        val refreshToken = refreshToken
        // The refresh token is preferred for the logout call when one is stored; otherwise the
        // access token is sent.
        val tokenForLogout = if (refreshToken.isNullOrBlank()) token else refreshToken

        return try {
            val response = entitlementAPI.logout(tokenForLogout)
            when {
                response.isSuccessful -> PurpleLogoutResult.Success
                // Prefers the server's error body text as the failure message; the status code and
                // message are used only when no body exists.
                response.errorBody() != null -> PurpleLogoutResult.Failure(response.errorBody()!!.string())
                else -> PurpleLogoutResult.Failure("Error with response: ${response.code()} ${response.message()}")
            }
        } finally {
            // The finally block wipes local credentials and ends in LOGGED_OUT whether the call
            // succeeded, failed or threw. An exception from entitlementAPI.logout still propagates
            // after this cleanup.
            clearAccessToken()
            clearRefreshToken()
            clearLoginName()
            userManager.updateRoles(emptyList())

            setLoginState(EntitlementManager.LoginState.LOGGED_OUT, EntitlementManager.LoginStateChangeReason.USER)
        }
    }

    public override suspend fun verifyLogin(): LoginResult {
        val token = accessToken
        if (token.isNullOrBlank()) {
            // Blank token short-circuits to an empty result without calling the API or touching
            // state.
            return PurpleLoginResult("", null, null)
        }
        val result = try {
            entitlementAPI.verify(token)
        } catch (throwable: Throwable) {
            if (throwable is HttpException && throwable.code() == 403) {
                logger.debug("Got '403 Forbidden' result on verifyLogin")
                // With no refresh token, a 403 goes straight to mapToApiError, which sets
                // LOGGED_IN_INVALID_CREDENTIALS.
                if (refreshToken.isNullOrBlank()) {
                    throw mapToApiError(throwable, EntitlementManager.LoginStateChangeReason.AUTOMATIC)
                }

                logger.warn("Refresh token available, try to refresh accessToken")
                // If the refresh fails, the original 403 is mapped, not the refresh error;
                // refreshAccessToken may already have set the invalid-credentials state itself.
                try {
                    refreshAccessToken()
                } catch (e: Exception) {
                    throw mapToApiError(throwable, EntitlementManager.LoginStateChangeReason.AUTOMATIC)
                }
                return try {
                    // Retries verification with the freshly stored access token. Errors from this
                    // nested call arrive already mapped, and mapToApiError returns them unchanged.
                    verifyLogin()
                } catch (e: Throwable) {
                    throw mapToApiError(e, EntitlementManager.LoginStateChangeReason.AUTOMATIC)
                }
            }
            throw mapToApiError(throwable, EntitlementManager.LoginStateChangeReason.AUTOMATIC)
        }
        // The stored token is replaced with the one from the verify response; null roles become an
        // empty list.
        saveAccessToken(result.accessToken)
        userManager.updateRoles(result.roles ?: emptyList())
        return result
    }

    public override fun updateAccessToken(accessToken: String?) {
        // The token is logged only as "***" when present and as null otherwise.
        logger.debug("updateAccessToken[accessToken={}]", accessToken?.let { "***" })
        if (accessToken.isNullOrBlank()) {
            // Blank input clears the token, which also sets HAS_ENTITLEMENT_LOGIN to false; saving
            // a token does not set the flag back to true.
            clearAccessToken()
        } else {
            saveAccessToken(accessToken)
        }
    }

    public override fun updateLoginName(loginName: String?) {
        logger.debug("updateLoginName[loginName={}]", loginName)
        // A whitespace-only name is treated like null and removes the stored name.
        if (loginName == null || loginName.trim().isEmpty()) {
            clearLoginName()
        } else {
            saveLoginName(loginName)
        }
    }

    public override suspend fun refreshAccessToken(): LoginResult {
        val token = refreshToken
        if (token.isNullOrBlank()) {
            // No refresh token means no API call; an empty result is returned and state is left
            // alone.
            return PurpleLoginResult("", null, null)
        }
        try {
            val result = entitlementAPI.refresh(token)
            // A blank access token in the response clears the stored one through
            // updateAccessToken. The refresh token is replaced only when the response carries a
            // new one.
            updateAccessToken(result.accessToken)
            result.refreshToken?.let { updateRefreshToken(it) }
            return result
        } catch (e: Exception) {
            // Only a 403 changes state. The original exception is rethrown unmapped, so callers
            // receive the raw HttpException or other error.
            if (e is HttpException && e.code() == 403) {
                logger.warn("Refresh token invalid")
                setLoginState(
                    EntitlementManager.LoginState.LOGGED_IN_INVALID_CREDENTIALS,
                    EntitlementManager.LoginStateChangeReason.AUTOMATIC
                )
            }
            throw e
        }
    }

    public override fun markLoggedInIfLoggingIn() {
        // Moves only LOGGING_IN to LOGGED_IN; any other state is left untouched.
        if (isLoggingIn) {
            setLoginState(EntitlementManager.LoginState.LOGGED_IN, EntitlementManager.LoginStateChangeReason.USER)
        }
    }

    public override fun isLoginAvailable(): Boolean {
        // Requires both configuration switches and the absence of a stored access token.
        return kioskConfigurationManager.isEntitlementEnabled && kioskConfigurationManager.isLoginAllowed && !isLoggedIn
    }

    @Throws(AlreadyLoggedInError::class, EntitlementLoginFailedException::class)
    public override suspend fun loginWithUsernameAndPassword(
        username: String,
        password: String?
    ): LoginResult {
        // Guards on the LOGGED_IN state, not on token presence.
        if (isAlreadyLoggedIn) {
            throw AlreadyLoggedInError()
        }

        setLoginState(EntitlementManager.LoginState.LOGGING_IN, EntitlementManager.LoginStateChangeReason.USER)

        val result = try {
            // A null or blank password selects the username-only endpoint.
            if (password.isNullOrBlank()) {
                entitlementAPI.loginWithUsername(username)
            } else {
                entitlementAPI.login(username, password)
            }
        } catch (e: Exception) {
            // Every failure resets to LOGGED_OUT before classification, so the state never stays
            // LOGGING_IN after an exception.
            setLoginState(EntitlementManager.LoginState.LOGGED_OUT, EntitlementManager.LoginStateChangeReason.USER)
            when (e) {
                is HttpException -> {
                    // An HTTP error whose body parses yields the server's code (via fromCode) and
                    // message; otherwise UNKNOWN_ERROR keeps the HttpException as cause.
                    // IOException maps to ERROR_NETWORK.
                    val apiError = parseApiError(e)
                    if (apiError != null) {
                        throw EntitlementLoginFailedException(EntitlementErrorCode.fromCode(apiError.code), apiError.errorMessage)
                    }
                    throw EntitlementLoginFailedException(EntitlementErrorCode.UNKNOWN_ERROR, cause = e)
                }
                is IOException -> {
                    throw EntitlementLoginFailedException(EntitlementErrorCode.ERROR_NETWORK, cause = e)
                }
                else -> {
                    throw EntitlementLoginFailedException(EntitlementErrorCode.UNKNOWN_ERROR, cause = e)
                }
            }
        }
        saveAccessToken(result.accessToken)
        updateLoginName(username)
        // The let returns Unit, so the elvis runs only when the response has no refresh token; the
        // currently stored refresh token is then written back unchanged.
        result.refreshToken?.let { updateRefreshToken(it) } ?: updateRefreshToken(refreshToken)
        userManager.updateRoles(result.roles ?: emptyList())
        trackingManager.setFlag("HAS_ENTITLEMENT_LOGIN", true)

        // LOGGED_IN is published last, after token, name, refresh token, roles and tracking flag
        // are stored, so observers reacting to it read complete data.
        setLoginState(EntitlementManager.LoginState.LOGGED_IN, EntitlementManager.LoginStateChangeReason.USER)

        return result
    }

    public override suspend fun loginWithOAuth(activity: ComponentActivity): LoginResult {
        if (isAlreadyLoggedIn) {
            throw AlreadyLoggedInError()
        }
        if (!kioskConfigurationManager.isOAuthLoginEnabled) {
            throw IllegalArgumentException("OAuth not available")
        }

        setLoginState(EntitlementManager.LoginState.LOGGING_IN, EntitlementManager.LoginStateChangeReason.USER)

        // A fresh nonce per attempt makes the success URL unique, so a callback from an earlier
        // attempt does not match this attempt's quoted pattern.
        val nonce = UUID.randomUUID().toString()
        val successURL = "purple://entitlement/oauth/finish?nonce=$nonce"
        // Suspends until a handler branch, the lifecycle check below or cancellation resumes the
        // continuation.
        return suspendCancellableCoroutine { cont ->
            var coroutineScopeJob: Job? = null
            val actionUrlHandler = object : ActionUrlHandler {
                override fun getSupportedActionUrls(): List<Pattern> {
                    // Quoting makes the "?" and "=" in the success URL literal. The third pattern
                    // accepts any URL containing "errorCode=" followed by at least one character.
                    return listOf(
                        Pattern.compile(Pattern.quote(successURL)),
                        AsyncActionChecker.PATTERN_CANCEL_OAUTH_LOGIN,
                        Pattern.compile(".*errorCode=(.+)")
                    )
                }

                override suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
                    logger.info { "handleActionUrl: $actionUrl" }
                    val url = actionUrl.uri.toString()
                    return when {
                        url == successURL -> {
                            // This branch neither stores tokens nor changes state. The result is
                            // built from whatever is persisted at that moment, and the state stays
                            // LOGGING_IN as far as this method goes.
                            val result = PurpleLoginResult(accessToken ?: "", refreshToken, userManager.rolesFlow.value)
                            actionUrlManager.removeActionUrlHandler(this)
                            cont.resume(result)
                            true
                        }

                        AsyncActionChecker.PATTERN_CANCEL_OAUTH_LOGIN.matcher(url).matches() -> {
                            setLoginState(
                                EntitlementManager.LoginState.LOGGED_OUT,
                                EntitlementManager.LoginStateChangeReason.USER
                            )
                            actionUrlManager.removeActionUrlHandler(this)
                            cont.resumeWithException(OAuthLoginCancelledException())
                            true
                        }

                        // Like the cancel branch, an error ends the attempt: LOGGED_OUT, and the
                        // handler is removed.
                        url.contains("errorCode") -> {
                            // A missing or non-numeric parameter falls back to UNKNOWN_ERROR. For
                            // example, errorCode=abc makes toIntOrNull return null, giving
                            // UNKNOWN_ERROR.
                            val errorCode = actionUrl.uri.getQueryParameter("errorCode")
                                ?.toIntOrNull()
                                ?.let { EntitlementErrorCode.fromCode(it) } ?: EntitlementErrorCode.UNKNOWN_ERROR
                            setLoginState(
                                EntitlementManager.LoginState.LOGGED_OUT,
                                EntitlementManager.LoginStateChangeReason.USER
                            )
                            actionUrlManager.removeActionUrlHandler(this)
                            cont.resumeWithException(EntitlementLoginFailedException(errorCode))
                            true
                        }

                        else -> false
                    }
                }
            }

            // Runs when the caller's coroutine is cancelled. coroutineScopeJob is still null if
            // the lifecycle watcher has not been launched, so the safe call skips it.
            cont.invokeOnCancellation {
                logger.debug { "Cancel login with OAuth" }
                setLoginState(EntitlementManager.LoginState.LOGGED_OUT, EntitlementManager.LoginStateChangeReason.USER)

                actionUrlManager.removeActionUrlHandler(actionUrlHandler)
                coroutineScopeJob?.cancel()
            }

            // Registered before the browser opens, so a callback cannot arrive before the handler
            // exists.
            actionUrlManager.addActionUrlHandler(actionUrlHandler)

            // Builds baseUrl/entitlement/oauth/login, adds the default request parameters, then
            // the successURL query parameter.
            val uri = Uri.parse(kioskConfigurationManager.baseUrl)
                .buildUpon()
                .appendPath("entitlement")
                .appendPath("oauth")
                .appendPath("login")
            purpleManagerRequestUrlBuilder.appendDefaultParameters(uri)
            uri.appendQueryParameter("successURL", successURL)
            val authUrl = uri.build().toString()

            if (ActivityUtils.openUrl(
                    activity,
                    authUrl,
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                )
            ) {
                // Started only when openUrl reports that the URL was opened.
                activity.lifecycleScope.launch {
                    // Wait until the activity has left the RESUMED state, then check the result once it is RESUMED again.
                    var currentLifecycle: Lifecycle.State
                    do {
                        currentLifecycle = activity.lifecycle.currentState
                        logger.trace { "Waiting for CREATED state, currently: $currentLifecycle" }
                        // The do-while always waits at least one 100 ms tick. It leaves as soon as
                        // the state read before the delay is anything other than RESUMED, even
                        // though the log text mentions CREATED.
                        delay(100)
                    } while (currentLifecycle == Lifecycle.State.RESUMED)

                    // Runs once the activity is RESUMED again (the user came back); if the intent carries no
                    // matching success_url and nothing has resumed the continuation yet, the
                    // browser round trip is treated as a cancel.
                    coroutineScopeJob = activity.lifecycleScope.launchWhenResumed {
                        // Reads the activity's current intent data. The cont.isActive check avoids
                        // a second resume when a handler branch or cancellation has already
                        // completed the continuation.
                        if (activity.intent.data?.getQueryParameter("success_url") != successURL && cont.isActive) {
                            setLoginState(
                                EntitlementManager.LoginState.LOGGED_OUT,
                                EntitlementManager.LoginStateChangeReason.USER
                            )
                            actionUrlManager.removeActionUrlHandler(actionUrlHandler)
                            cont.resumeWithException(OAuthLoginCancelledException())
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the refresh token. If the given [refreshToken] is `null` or blank, existing persisted
     * refresh token is removed.
     *
     * @param refreshToken the updated refresh token
     */
    public fun updateRefreshToken(refreshToken: String?) {
        // Logs "***" instead of the value; the label says accessToken, but the value logged is the
        // refresh token.
        logger.debug("updateRefreshToken[accessToken={}]", refreshToken?.let { "***" })
        if (refreshToken.isNullOrBlank()) {
            clearRefreshToken()
        } else {
            saveRefreshToken(refreshToken)
        }
    }

    public override suspend fun loginWithToken(
        accessToken: String,
        refreshToken: String?,
        loginName: String?,
        roles: List<String>
    ): LoginResult {
        // Unlike the other login paths, there is no already-logged-in guard, and success does not
        // set LOGGED_IN here; the state stays LOGGING_IN until markLoggedInIfLoggingIn or another
        // setLoginState call.
        setLoginState(EntitlementManager.LoginState.LOGGING_IN, EntitlementManager.LoginStateChangeReason.USER)

        // The given values are stored before verification because verifyLogin reads the access and
        // refresh tokens from persistence. They stay stored if verification fails.
        saveAccessToken(accessToken)
        updateRefreshToken(refreshToken)
        updateLoginName(loginName)
        userManager.updateRoles(roles)

        val result = try {
            verifyLogin()
        } catch (throwable: Throwable) {
            // API failures arrive already mapped inside verifyLogin with reason AUTOMATIC and pass
            // through unchanged; the USER reason applies only to other throwables.
            throw mapToApiError(throwable, EntitlementManager.LoginStateChangeReason.USER)
        }
        saveAccessToken(result.accessToken)
        userManager.updateRoles(result.roles ?: emptyList())
        trackingManager.setFlag("HAS_ENTITLEMENT_LOGIN", true)
        return result
    }

    private fun clearAccessToken() {
        // Removing the token also clears the tracking flag, keeping the flag tied to token
        // presence.
        persistentDataService.remove("PREF_ENTITLEMENT_ACCESS_TOKEN")
        trackingManager.setFlag("HAS_ENTITLEMENT_LOGIN", false)
    }

    private fun clearLoginName() {
        persistentDataService.remove("PREF_ENTITLEMENT_USERNAME")
    }

    private fun clearRefreshToken() {
        persistentDataService.remove("PREF_ENTITLEMENT_REFRESH_TOKEN")
    }

    private fun saveAccessToken(accessToken: String?) {
        logger.debug("saveAccessToken[accessToken={}]", accessToken?.let { "***" })
        persistentDataService.putString("PREF_ENTITLEMENT_ACCESS_TOKEN", accessToken)
    }

    private fun saveLoginName(loginName: String?) {
        persistentDataService.putString("PREF_ENTITLEMENT_USERNAME", loginName)
    }

    private fun saveRefreshToken(refreshToken: String?) {
        logger.debug("saveRefreshToken[refreshToken={}]", refreshToken?.let { "***" })
        persistentDataService.putString("PREF_ENTITLEMENT_REFRESH_TOKEN", refreshToken)
    }

    private fun saveLoginState(loginState: EntitlementManager.LoginState) {
        // Stored by enum name and read back with fromName in loadLoginState.
        persistentDataService.putString("PREF_ENTITLEMENT_LOGIN_STATE", loginState.name)
    }

    private fun loadLoginState(): EntitlementManager.LoginState {
        val persistedValue = persistentDataService.getString("PREF_ENTITLEMENT_LOGIN_STATE", null)
        // First run with nothing persisted: the state is derived from token presence and written
        // back, so later loads take the else branch.
        return if (persistedValue == null) {
            val loginState = if (isLoggedIn) {
                EntitlementManager.LoginState.LOGGED_IN
            } else {
                EntitlementManager.LoginState.LOGGED_OUT
            }
            saveLoginState(loginState)
            loginState
        } else {
            when (val loginState = EntitlementManager.LoginState.fromName(persistedValue)) {
                // A persisted LOGGING_IN means a login never finished, so it is exposed as
                // LOGGED_OUT. The persisted value is not rewritten until the next setLoginState.
                EntitlementManager.LoginState.LOGGING_IN -> EntitlementManager.LoginState.LOGGED_OUT
                else -> loginState
            }
        }
    }

    private fun saveLoginStateChangeReason(loginStateChangeReason: EntitlementManager.LoginStateChangeReason) {
        persistentDataService.putString(
            "PREF_ENTITLEMENT_LOGIN_STATE_CHANGE_REASON",
            loginStateChangeReason.name
        )
    }

    private fun loadLoginStateChangeReason(): EntitlementManager.LoginStateChangeReason {
        val persistedValue = persistentDataService.getString("PREF_ENTITLEMENT_LOGIN_STATE_CHANGE_REASON", null)
        // A missing reason defaults to NONE and is persisted immediately.
        return if (persistedValue == null) {
            val loginStateChangeReason = EntitlementManager.LoginStateChangeReason.NONE
            saveLoginStateChangeReason(loginStateChangeReason)
            loginStateChangeReason
        } else {
            EntitlementManager.LoginStateChangeReason.fromName(persistedValue)
        }
    }

    /**
     * A 403 always marks the credentials as invalid. Any other failure resets only an in-progress
     * login to LOGGED_OUT and leaves a settled state alone. UNKNOWN_ERROR's code is used when no API
     * error body can be parsed.
     */
    private fun mapToApiError(
        throwable: Throwable,
        loginStateChangeReason: EntitlementManager.LoginStateChangeReason
    ): EntitlementApiError {
        // Already-mapped errors pass through untouched, so nested calls such as verifyLogin inside
        // loginWithToken change the state only once.
        if (throwable is EntitlementApiError) {
            return throwable
        }
        if (throwable is HttpException) {
            if (throwable.code() == 403) {
                logger.warn("Forbidden error during entitlement call, switch to invalid credentials state")
                setLoginState(
                    EntitlementManager.LoginState.LOGGED_IN_INVALID_CREDENTIALS,
                    loginStateChangeReason
                )
            } else if (loginStateWithReasonFlow.value.loginState == EntitlementManager.LoginState.LOGGING_IN) {
                setLoginState(EntitlementManager.LoginState.LOGGED_OUT, loginStateChangeReason)
            }
            // Falls back to UNKNOWN_ERROR's code with the exception message, or an empty message
            // if it has none, when the error body cannot be parsed.
            return parseApiError(throwable) ?: EntitlementApiError(EntitlementErrorCode.UNKNOWN_ERROR.code, throwable.message ?: "", throwable)
        }

        if (loginStateWithReasonFlow.value.loginState == EntitlementManager.LoginState.LOGGING_IN) {
            setLoginState(EntitlementManager.LoginState.LOGGED_OUT, loginStateChangeReason)
        }

        // Non-HTTP failures, including IOException, carry UNKNOWN_ERROR's code and an empty
        // message, keeping the original throwable as cause.
        return EntitlementApiError(EntitlementErrorCode.UNKNOWN_ERROR.code, "", throwable)
    }

    private fun parseApiError(e: HttpException): EntitlementApiError? {
        // Retrofit's converter for EntitlementApiError decodes the HTTP error body. A missing
        // response or body yields null, and runCatching also turns any conversion exception into
        // null.
        val errorConverter: Converter<ResponseBody, EntitlementApiError> =
            retrofit.responseBodyConverter(EntitlementApiError::class.java, NO_ANNOTATIONS)
        return runCatching {
            e.response()?.errorBody()?.let { errorConverter.convert(it) }
        }.getOrNull()
    }
}
