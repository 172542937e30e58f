/*
 * Builds share links and share text from the app configuration's URL templates. Each template is
 * filled with the configured domain, an issue id and a test-mode flag that is on when the release
 * mode is TEST. Page templates also take a page.
 */
package app.sharing

import app.issue.IssueIds
import com.raltalor.purple.android.commons.bundle.SharingProperties
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.config.ReleaseMode
import kotlin.text.Regex
import logging.LoggerHolder

class SharingUrlBuilder(
    private val configurationManager: ConfigurationManager,
) {
    /**
     * Returns null when the app config, sharing config or issue URL template is missing. Otherwise
     * every {issueUrl} placeholder in the sharing template becomes the built URL.
     */
    fun buildIssueShareUrl(contentId: String): String? {
        val appConfig = configurationManager.appConfig
        val sharingConfig = appConfig?.sharingConfig
        val issueUrl =
            UrlTemplate
                .create(appConfig?.urlTemplate)
                .apply {
                    setDomain(configurationManager.domain)
                    setIssueId(IssueIds.fromContentId(contentId))
                    setTestMode(configurationManager.releaseMode == ReleaseMode.TEST)
                }.build()
        return sharingConfig?.issueUrlTemplate?.replace(Regex("""\{issueUrl}"""), issueUrl)
    }

    fun buildPageShareText(
        pageId: String,
        pageAlias: String?,
        sharingText: String?,
        externalUrl: String?,
        issueId: String,
    ): String {
        val pageUrl =
            if (externalUrl.isNullOrEmpty()) {
                val appConfig = configurationManager.appConfig
                // An alias that is null or empty falls back to the page id.
                val page = if (!pageAlias.isNullOrEmpty()) pageAlias else pageId
                UrlTemplate
                    .create(appConfig?.pageUrlTemplate)
                    .apply {
                        setDomain(configurationManager.domain)
                        setIssueId(issueId)
                        setTestMode(configurationManager.releaseMode == ReleaseMode.TEST)
                        setPage(page)
                    }.build()
            } else {
                externalUrl
            }
        // Sharing text and URL are joined by one space, so "Read" and "U" give "Read U". Null text
        // yields the URL alone, but empty text still leaves a leading space.
        return sharingText?.let { "$sharingText $pageUrl" } ?: pageUrl
    }

    /**
     * Null properties mean no text and no external URL, so the page URL comes from the template.
     */
    fun buildPageShareTextFromProperties(
        pageId: String,
        pageAlias: String?,
        sharingProperties: SharingProperties?,
        issueId: String,
    ): String =
        buildPageShareText(
            pageId = pageId,
            pageAlias = pageAlias,
            sharingText = sharingProperties?.text,
            externalUrl = sharingProperties?.externalUrl,
            issueId = issueId,
        )

    companion object : LoggerHolder()
}
