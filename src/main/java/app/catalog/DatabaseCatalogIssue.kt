package app.catalog

import app.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import java.io.Serializable

/**
 * Issue is Serializable, so the IssueSettings held here must stay Serializable too.
 */
data class DatabaseCatalogIssue(val id: String, val settings: IssueSettings) : Issue

data class DatabaseCatalogPreviewIssue(val id: String, val settings: IssueSettings) : Issue

/**
 * How an issue shows its table of contents and page labels.
 */
data class IssueSettings(val tocStyle: TocStyle, val pageLabelsEnabled: Boolean) : Serializable
