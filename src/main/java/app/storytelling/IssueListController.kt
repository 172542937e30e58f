/*
 * Declares a controller that exposes the issues, the current page index, a flow of list updates,
 * readiness, page navigation and the display mode.
 */
package app.storytelling

import app.issue.Issue
import com.raltalor.purple.android.ui.web.DisplayMode
import kotlinx.coroutines.flow.Flow

interface IssueListController {
    val issues: List<Issue>
    val currentPageIndex: Int
    val updates: Flow<IssueListUpdate>
    val isReady: Boolean

    fun goToPage(index: Int)

    fun getDisplayMode(): DisplayMode
}
