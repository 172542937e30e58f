package com.raltalor.purple.android.actionurls

import androidx.annotation.Keep
import java.util.regex.Pattern
import kotlinx.coroutines.flow.Flow

/**
 * Contract for one source of action URL handling, kept by name because implementations are looked
 * up and registered at runtime. A handler that returns false lets the manager try the next one.
 */
@Keep
interface ActionUrlHandler {

    /**
     * List of [Pattern]s supported by this [ActionUrlHandler]. Should only be used as a
     * first check if this handler should be used for a given action URL, but not as a
     * final decision. Should be lightweight.
     */
    fun getSupportedActionUrls(): List<Pattern>

    /**
     * Called by [ActionUrlManager] if an action URL was mapped by [ActionUrlMapper].
     *
     * Should only return true if the action URL is supported by this handler.
     *
     * Called on a coroutine.
     */
    suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean

    /**
     * Returns a [Flow] of [Int] for a given raw target url. Implementers should return the number of
     * elements that the given url points to. This number is used to display a badge when displaying the url.
     *
     * @return [Flow] of element count, null in case the url does not point to an element
     */
    fun getBadgeCountForTargetUrl(targetUrl: String): Flow<Int>? = null
}
