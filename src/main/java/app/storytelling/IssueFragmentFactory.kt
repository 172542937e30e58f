/*
 * Declares how issue screens get their fragments: a loader fragment for an issue, a pager fragment
 * that receives the issue's downloaded content bundle and its display flags, and a storytelling
 * fragment built from engine arguments. FragmentHost and IssueListUpdate are marker interfaces
 * with no members.
 */
package app.storytelling

import androidx.fragment.app.Fragment
import app.issue.Issue
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragment
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragment
import com.raltalor.purple.storytellingengine.android.StorytellingEngineArgs

/**
 * Builds the fragments that show an issue.
 */
interface IssueFragmentFactory {
    fun createIssueLoaderFragment(issue: Issue): ContentLoaderFragment

    /**
     * The table of contents style and page labels flag come in as separate arguments, the same
     * pair that IssueSettings holds, and initialPage may be null.
     */
    fun createIssuePagerFragment(
        issue: Issue,
        contentBundle: ContentBundle,
        disableTocMenuButton: Boolean,
        tocStyle: TocStyle,
        pageLabelsEnabled: Boolean,
        isForceContentSharingEnabled: Boolean,
        contentShareIconDisabled: Boolean,
        initialPage: OpenContentParams.InitialIssueInfo.InitialPageInfo?,
    ): Fragment

    fun createStorytellingFragment(arguments: StorytellingEngineArgs.Arguments): StorytellingFragment
}

interface FragmentHost

interface IssueListUpdate
