/*
 * Routes action URLs: each one is mapped by the ActionUrlMapper, its string is normalized and
 * encoded, and then it is either opened by the system, when it carries a bundle id, or offered to
 * the registered handlers in registration order until one accepts it. Adding or removing a handler
 * updates both the pattern cache and the ordered handler set, then republishes the flattened
 * patterns. The async and blocking variants both wrap the suspend handleActionUrl.
 */
package com.raltalor.purple.android.actionurls

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.fragments.DeepLinkUtils
import java.util.regex.Pattern
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.LoggerHolder
import com.raltalor.purple.android.R
import urls.AsyncActionChecker
import urls.encodeUrl
import urls.normalizeScheme

class PurpleActionUrlManager(
    private val context: Context,
    private val actionUrlMapper: ActionUrlMapper,
    private val coroutineScope: CoroutineScope
) : ActionUrlManager {

    companion object : LoggerHolder()

    /**
     * Patterns are read once, when a handler is added, so later changes to a handler's list only
     * show after it is added again. Adding a handler again replaces its entry.
     */
    private val handlerPatterns = HashMap<ActionUrlHandler, List<Pattern>>()
    private val supportedActionUrlsState = MutableStateFlow<List<Pattern>>(emptyList())
    /**
     * The set's insertion order decides which handler gets the first chance at a URL and which
     * badge flow wins. Adding the same handler twice keeps its first position.
     */
    private val handlers = linkedSetOf<ActionUrlHandler>()

    override val supportedActionUrlsFlow: StateFlow<List<Pattern>> =
        supportedActionUrlsState.asStateFlow()

    override fun addActionUrlHandler(actionUrlHandler: ActionUrlHandler) {
        handlerPatterns[actionUrlHandler] = actionUrlHandler.getSupportedActionUrls()
        /**
         * Flattened in HashMap order, which need not match registration order.
         */
        supportedActionUrlsState.value = handlerPatterns.values.flatten()
        handlers.add(actionUrlHandler)
    }

    /**
     * Returns the first non-null flow in registration order, or null when no handler is registered
     * or none claims the URL.
     */
    override fun getBadgeCountForTargetUrl(targetUrl: String): Flow<Int>? {
        handlers.forEach {
            val flowCount = it.getBadgeCountForTargetUrl(targetUrl)
            if (flowCount != null) {
                return flowCount
            }
        }
        return null
    }

    override suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val mappedActionUrl = actionUrlMapper.mapActionUrl(actionUrl)
        val actionUrlAsUrl = mappedActionUrl.uri.toString()
        val actionIdentifierParameters = mappedActionUrl.parameters

        val packageName = context.packageName
        val deepLinkScheme = context.getString(R.string.app_deeplink_scheme)
        // Steps run in this order: strip the package's bundle id, normalize the scheme, swap the
        // app's deep link scheme for purple when one is configured, then encode.
        val normalizedActionUrl = DeepLinkUtils.removeBundleId(actionUrlAsUrl, packageName)
            .normalizeScheme()
            .run {
                if (deepLinkScheme.isNotBlank()) replaceSchemeWithPurple(deepLinkScheme)
                else this
            }
            .encodeUrl()

        // encodeUrl can yield null; such a URL is reported as unhandled.
        if (normalizedActionUrl == null) {
            return false
        }

        val deepUrl = Uri.parse(normalizedActionUrl) ?: return false

        // a url carrying a bundle id is handed to the system instead of the registered handlers
        val bundleId = DeepLinkUtils.getBundleId(deepUrl)
        if (bundleId != null && bundleId.isNotBlank()) {
            return try {
                val deepUrlIntent = Intent(Intent.ACTION_VIEW, deepUrl).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(deepUrlIntent)
                true
            } catch (e: ActivityNotFoundException) {
                logger.warn { "No activity found to open $deepUrl" }
                false
            }
        }

        // Copies the set so a handler that adds or removes handlers during its suspend call cannot
        // disturb this loop.
        val handlers = handlers.toList()
        // Handlers get the normalized URI together with the parameters from the mapped URL.
        val actionUrlFromParameters = ActionUrl(deepUrl, actionIdentifierParameters)
        for (handler in handlers) {
            if (handler.handleActionUrl(actionUrlFromParameters)) {
                return true
            }
        }

        // action url could not be handled, all handlers returned false
        logger.debug { "No handler found for $mappedActionUrl" }
        return false
    }

    override fun handleActionUrlAsync(actionUrl: ActionUrl): Boolean {
        val actionUrlAsUrl = actionUrl.uri.toString()
        // Returns whether a launch happened; on false nothing is handled here.
        val asynchronous = AsyncActionChecker.shouldRunAsync(actionUrlAsUrl)
        if (asynchronous) {
            // Main.immediate runs the handling at once when the caller is already on the main
            // thread.
            coroutineScope.launch(Dispatchers.Main.immediate) {
                handleActionUrl(actionUrl)
            }
        }
        return asynchronous
    }

    override fun removeActionUrlHandler(actionUrlHandler: ActionUrlHandler) {
        handlerPatterns.remove(actionUrlHandler)
        supportedActionUrlsState.value = handlerPatterns.values.flatten()
        handlers.remove(actionUrlHandler)
    }

    private fun String.replaceSchemeWithPurple(deepLinkScheme: String): String {
        return this.replace(deepLinkScheme, "purple")
    }

    /**
     * Blocks the calling thread until every handler finishes. From another thread the handlers run
     * on Main.immediate; on the main thread they run on this call's own event loop, since a
     * handler resuming on the blocked main looper would never run again.
     */
    override fun handleActionUrlBlocking(actionUrl: ActionUrl) =
        runBlocking(if (Looper.myLooper() == Looper.getMainLooper()) EmptyCoroutineContext else Dispatchers.Main.immediate) {
            handleActionUrl(actionUrl)
        }
}
