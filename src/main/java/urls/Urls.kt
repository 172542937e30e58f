package urls

import android.net.Uri
import java.util.regex.Pattern

/**
 * Lower-cases the scheme of this URL.
 */
fun String.normalizeScheme(): String = Uri.parse(this).normalizeScheme().toString()

/**
 * Percent-encodes the characters that may not stand in a URL, keeping its delimiters and existing
 * escapes; null for a blank string.
 */
fun String.encodeUrl(): String? = if (isBlank()) null else Uri.encode(this, ":/?#[]@!$&'()*+,;=%")

object AsyncActionChecker {
    // Exact scheme and path; only a query may follow.
    val PATTERN_CANCEL_OAUTH_LOGIN: Pattern = Pattern.compile("purple://entitlement/oauth/cancel(\\?.*)?")

    /**
     * Action URLs (`purple://`) run asynchronously; web links are opened by the caller itself.
     */
    fun shouldRunAsync(url: String): Boolean = url.startsWith("purple://", ignoreCase = true)
}
