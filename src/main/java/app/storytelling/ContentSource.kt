/*
 * Declares a source that exposes a presenter and loads an Issue, a cover Bitmap and a Content
 * through suspending calls.
 */
package app.storytelling

import android.graphics.Bitmap
import app.issue.Issue
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.presenter.ContentPresenter

interface ContentSource {
    val presenter: ContentPresenter

    suspend fun loadIssue(): Issue

    suspend fun loadCoverBitmap(): Bitmap

    suspend fun loadContent(): Content
}
