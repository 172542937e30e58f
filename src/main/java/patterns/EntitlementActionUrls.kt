/*
 * Three patterns are compiled here, and the cancel pattern is shared with AsyncActionChecker
 * rather than compiled twice.
 */
package patterns

import java.util.regex.Pattern
import urls.AsyncActionChecker

/**
 * The entitlement action URLs, with or without a query.
 */
object EntitlementActionUrls {
    /**
     * The whole URL must match, so a trailing "?token=t" passes but an extra path segment does
     * not.
     */
    val LOGIN: Pattern = Pattern.compile("purple://entitlement/login(\\?.*)?")
    val LOGOUT: Pattern = Pattern.compile("purple://entitlement/logout(\\?.*)?")
    val SHOW_OAUTH_LOGIN: Pattern = Pattern.compile("purple://entitlement/oauth/login(\\?.*)?")
    val CANCEL_OAUTH_LOGIN: Pattern = AsyncActionChecker.PATTERN_CANCEL_OAUTH_LOGIN
}
