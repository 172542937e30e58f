/*
 * Holds the result and error types of entitlement logins and the Retrofit interface to the server.
 * Each login endpoint answers a PurpleLoginResult, while logout returns the raw Response and
 * leaves status and body to the caller. EntitlementLoginFailedException carries an error code, and
 * EntitlementApiError holds the server's code and message taken from an error body.
 */
package com.raltalor.purple.android.entitlement

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginResult {
    val accessToken: String
    val refreshToken: String?
    val roles: List<String>?
}

data class PurpleLoginResult(
    override val accessToken: String,
    override val refreshToken: String?,
    override val roles: List<String>?
) : LoginResult

sealed interface LogoutResult

sealed class PurpleLogoutResult : LogoutResult {
    object Success : PurpleLogoutResult()
    data class Failure(val message: String) : PurpleLogoutResult()
}

/**
 * Error codes of a failed login: the app's own and those the entitlement server answers with.
 */
enum class EntitlementErrorCode(val code: Int) {
    UNKNOWN_ERROR(1), ERROR_NETWORK(2), INVALID_CREDENTIALS(10), INVALID_TOKEN(11), UNKNOWN_USER(12);

    companion object {
        /**
         * An unknown code falls back to UNKNOWN_ERROR: fromCode(10) gives INVALID_CREDENTIALS,
         * while fromCode(99) gives UNKNOWN_ERROR.
         */
        fun fromCode(code: Int): EntitlementErrorCode = entries.firstOrNull { it.code == code } ?: UNKNOWN_ERROR
    }
}

/**
 * Without a message, the exception message is the code's name, for example INVALID_TOKEN.
 */
class EntitlementLoginFailedException(
    val code: EntitlementErrorCode,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message ?: code.name, cause)

/**
 * The error body of the entitlement server, `{code, errorMessage}`.
 */
class EntitlementApiError(val code: Int, val errorMessage: String, cause: Throwable? = null) : Exception(errorMessage, cause)

class AlreadyLoggedInError : Exception("Already logged in")

class OAuthLoginCancelledException : Exception("OAuth login cancelled")

/**
 * The roles of the logged-in user.
 */
class UserManager {
    /**
     * Starts empty. updateRoles replaces the whole list, and the StateFlow emits nothing when the
     * new list equals the old one.
     */
    private val roles = MutableStateFlow<List<String>>(emptyList())
    val rolesFlow: StateFlow<List<String>> = roles

    fun updateRoles(roles: List<String>) {
        this.roles.value = roles
    }
}

/**
 * The entitlement server's API, under `entitlement/` of the server URL.
 */
interface EntitlementApi {
    /**
     * Each call posts form-encoded fields relative to the Retrofit base URL. A non-2xx status
     * makes the suspend calls that return a body throw HttpException; logout instead returns the
     * Response.
     */
    @FormUrlEncoded
    @POST("entitlement/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): PurpleLoginResult

    @FormUrlEncoded
    @POST("entitlement/loginWithUsername")
    suspend fun loginWithUsername(@Field("username") username: String): PurpleLoginResult

    @FormUrlEncoded
    @POST("entitlement/verify")
    suspend fun verify(@Field("token") token: String): PurpleLoginResult

    @FormUrlEncoded
    @POST("entitlement/refresh")
    suspend fun refresh(@Field("token") token: String): PurpleLoginResult

    @FormUrlEncoded
    @POST("entitlement/logout")
    suspend fun logout(@Field("token") token: String): Response<ResponseBody>
}
