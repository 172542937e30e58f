package app.storytelling

import com.raltalor.purple.storytellingengine.android.widget.action.WidgetAction

/**
 * Callbacks for communication between fragments displaying a Storytelling document (i.e. pages, cover), and the
 * activity controlling it.
 */
interface StorytellingCallbacks {
    /**
     * To be called by a fragment to handle an action coming from the Storytelling document.
     */
    fun onAction(action: WidgetAction)

    /**
     * To be called by a fragment to display the previous document.
     */
    fun onPrevious()

    /**
     * To be called by a fragment to display the next document.
     */
    fun onNext()

    /**
     * To be called by a fragment to dismiss/close the currently active document.
     */
    fun onDismiss()

    /**
     * To be called by content fragments to signal the activity that it should start, or not, their automatic progression.
     */
    fun setAutoPlay(enabled: Boolean)
}
