package app.sharing

/**
 * A URL template with the placeholders `{domain}`, `{issueId}` and `{page}`.
 *
 * Test mode: a URL built in test mode carries the query parameter `test=true`, so that a shared
 * link opens the test release of the content.
 */
class UrlTemplate private constructor(private val template: String) {
    /**
     * Keyed by placeholder, so setting the same placeholder twice keeps only the last value.
     */
    private val values = mutableMapOf<String, String>()
    private var testMode = false

    fun setDomain(domain: String) = apply { values["{domain}"] = domain }

    fun setIssueId(issueId: String) = apply { values["{issueId}"] = issueId }

    fun setPage(page: String) = apply { values["{page}"] = page }

    fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }

    fun build(): String {
        // A placeholder whose value was never set stays in the URL as written, and values are
        // inserted without encoding.
        val url = values.entries.fold(template) { url, (placeholder, value) -> url.replace(placeholder, value) }
        // The check runs after substitution, so a '?' inside a value counts too: "a?b=1" gives
        // "a?b=1&test=true".
        return if (testMode) url + (if ('?' in url) "&" else "?") + "test=true" else url
    }

    companion object {
        /**
         * A null template builds an empty URL.
         */
        fun create(template: String?) = UrlTemplate(template.orEmpty())
    }
}
