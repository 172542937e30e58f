// Stand-in for the entitlement (login) server, which is outside this program: a real HTTP server on
// this machine that issues, verifies, refreshes and revokes tokens for the users it is started with.
// Errors are answered as {code, errorMessage} bodies.
package stubs

import com.google.gson.Gson
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class EntitlementServer(users: List<User>, private val accessTokenLifetimeMillis: Long = 3_600_000) {
    data class User(val name: String, val password: String, val roles: List<String>) {
        companion object {
            /** A user given as `name:password:role,role`. */
            fun parse(spec: String) = spec.split(':', limit = 3).let { (name, password, roles) -> User(name, password, roles.split(',')) }
        }
    }

    private class Grant(val user: User, val refreshToken: String, val expiresAt: Long)

    private val users = users.associateBy { it.name }
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, User>()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@EntitlementServer.dispatch(request)
        }
    }

    fun start(port: Int) = server.start(port)

    fun shutdown() = server.shutdown()

    private fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val form = parseForm(request.body.readUtf8())
        val user = users[form["username"]]
        return when (url.encodedPath) {
            "/entitlement/login" ->
                if (user != null && user.password == form["password"]) issue(user, UUID.randomUUID().toString())
                else error(401, 10, "Invalid username or password")
            "/entitlement/loginWithUsername" -> if (user != null) issue(user, UUID.randomUUID().toString()) else error(404, 12, "Unknown user")
            "/entitlement/verify" -> {
                val grant = accessTokens[form["token"]]?.takeIf { System.currentTimeMillis() < it.expiresAt }
                if (grant != null) json(200, mapOf("accessToken" to form["token"], "roles" to grant.user.roles))
                else error(403, 11, "Invalid or expired token")
            }
            "/entitlement/refresh" -> refreshTokens[form["token"]]?.let { issue(it, form["token"]!!) } ?: error(403, 11, "Invalid refresh token")
            "/entitlement/logout" -> {
                val refreshToken = accessTokens[form["token"]]?.refreshToken ?: form["token"]
                if (refreshTokens.remove(refreshToken) == null) return error(400, 11, "Invalid token")
                accessTokens.values.removeIf { it.refreshToken == refreshToken }
                MockResponse()
            }
            "/entitlement/oauth/login" -> oauthLogin(request.method, url.queryParameter("successURL") ?: form["successURL"].orEmpty(), user, form)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * The browser's login page: the form, then a redirect to the app's login action URL with the
     * tokens, or to the success URL with an errorCode.
     */
    private fun oauthLogin(method: String?, successUrl: String, user: User?, form: Map<String, String>): MockResponse {
        if (method == "GET") {
            return MockResponse().setBody(
                "<form method=post><input name=username><input name=password type=password>" +
                    "<input type=hidden name=successURL value=\"$successUrl\"><button>Log in</button></form>"
            )
        }
        val location = if (user != null && user.password == form["password"]) {
            val refreshToken = UUID.randomUUID().toString()
            refreshTokens[refreshToken] = user
            "purple://entitlement/login?token=${encode(newAccessToken(user, refreshToken))}&refresh_token=${encode(refreshToken)}" +
                "&roles=${encode(user.roles.joinToString(","))}&login_name=${encode(user.name)}&success_url=${encode(successUrl)}"
        } else {
            "$successUrl${if ('?' in successUrl) '&' else '?'}errorCode=10"
        }
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    private fun issue(user: User, refreshToken: String): MockResponse {
        refreshTokens[refreshToken] = user
        val accessToken = newAccessToken(user, refreshToken)
        return json(200, mapOf("accessToken" to accessToken, "refreshToken" to refreshToken, "roles" to user.roles))
    }

    private fun newAccessToken(user: User, refreshToken: String): String =
        UUID.randomUUID().toString().also {
            accessTokens[it] = Grant(user, refreshToken, System.currentTimeMillis() + accessTokenLifetimeMillis)
        }

    private fun error(status: Int, code: Int, message: String) = json(status, mapOf("code" to code, "errorMessage" to message))

    private fun json(status: Int, body: Map<String, Any?>) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}

/**
 * Runs the server until it is stopped: `<port> <name:password:role,role>...`.
 */
fun main(args: Array<String>) {
    val users = args.drop(1).map(EntitlementServer.User::parse)
    EntitlementServer(users).start(args[0].toInt())
    println("Entitlement server listening on port ${args[0]} for ${users.map { it.name }}")
    Thread.currentThread().join()
}
