// Stand-in for the content presenter (the issue renderer), which is outside this program: its
// fragments only keep what they are given in their arguments.
package com.raltalor.purple.android.presenter.storytelling

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.issue.Issue
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.storytellingengine.android.StorytellingEngineArgs

class ContentLoaderFragment : Fragment() {
    companion object {
        fun newInstance(issue: Issue, tocStyle: TocStyle, pageLabelsEnabled: Boolean) = ContentLoaderFragment().apply {
            arguments = bundleOf("issue" to issue, "tocStyle" to tocStyle, "pageLabelsEnabled" to pageLabelsEnabled)
        }
    }
}

class IssuePagerFragment : Fragment() {
    companion object {
        fun newInstance(
            issue: Issue,
            contentBundle: ContentBundle,
            disableTocMenuButton: Boolean,
            tocStyle: TocStyle,
            pageLabelsEnabled: Boolean,
            isForceContentSharingEnabled: Boolean,
            contentShareIconDisabled: Boolean,
            initialPage: OpenContentParams.InitialIssueInfo.InitialPageInfo?,
        ) = IssuePagerFragment().apply {
            arguments = bundleOf(
                "issue" to issue,
                "contentBundle" to contentBundle,
                "disableTocMenuButton" to disableTocMenuButton,
                "tocStyle" to tocStyle,
                "pageLabelsEnabled" to pageLabelsEnabled,
                "isForceContentSharingEnabled" to isForceContentSharingEnabled,
                "contentShareIconDisabled" to contentShareIconDisabled,
                "initialPage" to initialPage,
            )
        }
    }
}

open class StorytellingFragment : Fragment()

class PresenterStorytellingFragment : StorytellingFragment() {
    companion object {
        fun newInstance(arguments: StorytellingEngineArgs.Arguments): StorytellingFragment =
            PresenterStorytellingFragment().apply { this.arguments = bundleOf("arguments" to arguments) }
    }
}
