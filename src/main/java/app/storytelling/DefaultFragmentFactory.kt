/*
 * Implements IssueFragmentFactory by turning each request into a newInstance call on a presenter
 * fragment class. Loader fragments are built only for the two database catalog issue types, whose
 * settings supply the TOC style and the page-label flag. Pager and storytelling fragments get
 * their arguments forwarded unchanged, so callers choose every display option for those.
 */
package app.storytelling

import androidx.fragment.app.Fragment
import app.catalog.DatabaseCatalogIssue
import app.catalog.DatabaseCatalogPreviewIssue
import app.issue.Issue
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragment
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment
import com.raltalor.purple.android.presenter.storytelling.PresenterStorytellingFragment
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragment
import com.raltalor.purple.storytellingengine.android.StorytellingEngineArgs

class DefaultFragmentFactory : IssueFragmentFactory {
    /**
     * The two branches have the same body but stay separate because each smart cast exposes that
     * type's settings. The settings' TOC style is converted by its enum name, so a style named X
     * becomes TocStyle.fromName("X").
     */
    override fun createIssueLoaderFragment(issue: Issue): ContentLoaderFragment {
        return when (issue) {
            is DatabaseCatalogIssue ->
                ContentLoaderFragment.newInstance(
                    issue = issue,
                    tocStyle = TocStyle.fromName(issue.settings.tocStyle.name),
                    pageLabelsEnabled = issue.settings.pageLabelsEnabled,
                )
            is DatabaseCatalogPreviewIssue ->
                ContentLoaderFragment.newInstance(
                    issue = issue,
                    tocStyle = TocStyle.fromName(issue.settings.tocStyle.name),
                    pageLabelsEnabled = issue.settings.pageLabelsEnabled,
                )
            else -> {
                // Any other Issue type fails at once, and the message includes the issue's string
                // form through format.
                throw IllegalArgumentException(
                    "Only DatabaseCatalogIssue and DatabaseCatalogPreviewIssue are supported, got %s".format(
                        issue,
                    ),
                )
            }
        }
    }

    /**
     * Arguments go to newInstance by position in declaration order. Four of them are Booleans, so
     * reordering either list would swap flags without a compile error.
     */
    override fun createIssuePagerFragment(
        issue: Issue,
        contentBundle: ContentBundle,
        disableTocMenuButton: Boolean,
        tocStyle: TocStyle,
        pageLabelsEnabled: Boolean,
        isForceContentSharingEnabled: Boolean,
        contentShareIconDisabled: Boolean,
        initialPage: OpenContentParams.InitialIssueInfo.InitialPageInfo?,
    ): Fragment =
        IssuePagerFragment.newInstance(
            issue,
            contentBundle,
            disableTocMenuButton,
            tocStyle,
            pageLabelsEnabled,
            isForceContentSharingEnabled,
            contentShareIconDisabled,
            initialPage,
        )

    /**
     * The storytelling arguments pass straight through, and the result is returned as a
     * PresenterStorytellingFragment.
     */
    override fun createStorytellingFragment(arguments: StorytellingEngineArgs.Arguments): StorytellingFragment {
        return PresenterStorytellingFragment.newInstance(arguments)
    }
}
