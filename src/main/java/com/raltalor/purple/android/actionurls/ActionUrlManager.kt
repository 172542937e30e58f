package com.raltalor.purple.android.actionurls

import androidx.annotation.Keep
import java.util.regex.Pattern
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Dispatches action URLs to registered handlers in registration order, stopping at the first
 * handler that reports success.
 */
@Keep
interface ActionUrlManager {

    /**
     * Emits updates of [ActionUrlHandler.getSupportedActionUrls] from all [ActionUrlHandler]s currently registered.
     *
     * This can be used to react to changes of currently supported [ActionUrl]s.
     */
    val supportedActionUrlsFlow: StateFlow<List<Pattern>>

    /**
     * Adds an [ActionUrlHandler] to this [ActionUrlManager].
     */
    fun addActionUrlHandler(actionUrlHandler: ActionUrlHandler)

    /**
     * Returns the badge count flow of the first registered handler that provides one, or null when
     * no handler does.
     */
    fun getBadgeCountForTargetUrl(targetUrl: String): Flow<Int>?

    /**
     * Removes an [ActionUrlHandler] from this [ActionUrlManager].
     */
    fun removeActionUrlHandler(actionUrlHandler: ActionUrlHandler)

    /**
     * Handles the given [ActionUrl] with all registered [ActionUrlHandler]s.
     */
    suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean

    /**
     * Handles the given [ActionUrl] with all registered [ActionUrlHandler]s asynchronously.
     */
    fun handleActionUrlAsync(actionUrl: ActionUrl): Boolean

    /**
     * Handles the given [ActionUrl] with all registered [ActionUrlHandler]s in a blocking fashion.
     */
    fun handleActionUrlBlocking(actionUrl: ActionUrl): Boolean
}
