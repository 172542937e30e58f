package com.raltalor.purple.android.actionurls

import android.net.Uri

/**
 * An action URL with the parameters that identify the action.
 */
data class ActionUrl(val uri: Uri, val parameters: Map<String, String>)

/**
 * Maps an action URL to the one that is dispatched to the handlers.
 */
fun interface ActionUrlMapper {
    /**
     * Returning the argument, as the start does, dispatches the action URL unchanged.
     */
    fun mapActionUrl(actionUrl: ActionUrl): ActionUrl
}
