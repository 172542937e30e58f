package app.fragments

import android.net.Uri

/**
 * A deep link names the app that should open it in the query parameter `bundleId`.
 */
object DeepLinkUtils {
    private const val BUNDLE_ID = "bundleId"

    /**
     * Drops the bundle id from [url] when it names this app ([packageName]).
     */
    fun removeBundleId(url: String, packageName: String): String {
        val uri = Uri.parse(url)
        // A link that names another app, or no app, comes back as the same string and is not
        // rebuilt.
        if (getBundleId(uri) != packageName) return url
        val builder = uri.buildUpon().clearQuery()
        // Every other parameter is copied with all of its values in order, so a repeated name
        // keeps each value.
        uri.queryParameterNames.filter { it != BUNDLE_ID }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        return builder.build().toString()
    }

    /**
     * The app that the deep link names, or null when it names none.
     */
    fun getBundleId(uri: Uri): String? = if (uri.isHierarchical) uri.getQueryParameter(BUNDLE_ID) else null
}
