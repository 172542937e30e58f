import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltalor.purple.android.MainActivity
import com.raltalor.purple.android.R
import java.net.BindException
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.EntitlementServer

/**
 * Runs the app as its start does: the stand-in entitlement server on the app's configured server
 * URL, and MainActivity launched with an optional action URL.
 */
object TestApp {
    val users = listOf(EntitlementServer.User("reader", "secret", listOf("a", "b")))

    /**
     * Starts the stand-in server on the configured port; null when one already listens there.
     */
    fun startServer(users: List<EntitlementServer.User> = TestApp.users, accessTokenLifetimeMillis: Long = 3_600_000): EntitlementServer? {
        // The port is read from the app's own server_url, so the app reaches this server without
        // any other setup.
        val port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port
        return try {
            // A BindException means the port is taken; the caller gets null instead of a failure.
            EntitlementServer(users, accessTokenLifetimeMillis).apply { start(port) }
        } catch (e: BindException) {
            null
        }
    }

    /**
     * Posts a form to [url] as a browser or another client would: the status, the body and the
     * redirect location.
     */
    fun post(url: String, vararg form: Pair<String, String>): Triple<Int, String, String?> {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // Redirects are not followed, so a 302 and its Location header reach the caller.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        return client.newCall(Request.Builder().url(url).post(body).build()).execute()
            .use { Triple(it.code, it.body!!.string(), it.header("Location")) }
    }

    /**
     * Logs [username] in on the server: its access and refresh tokens.
     */
    fun issueTokens(username: String = "reader", password: String = "secret"): Pair<String, String> =
        JSONObject(post("http://localhost:8089/entitlement/login", "username" to username, "password" to password).second)
            .let { it.getString("accessToken") to it.getString("refreshToken") }

    fun launch(url: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent(url)).setup().also { settle() }

    fun intent(url: String?) =
        if (url == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Runs the main looper, with the app's background work, until [done] or the time is up.
     */
    fun settle(millis: Long = 2000, done: () -> Boolean = { false }) {
        // Wall-clock time is used, because the main looper's clock only moves when idleFor
        // advances it.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // The main looper is advanced by 20 ms of its own time, and the sleep below gives
            // background threads 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // done is checked after each step; with the default it never returns early, so the
            // full time runs.
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * The texts that the screen shows.
     */
    fun texts(view: View): List<String> = when {
        // A view that is not shown hides its whole subtree.
        !view.isShown -> emptyList()
        // Empty texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
