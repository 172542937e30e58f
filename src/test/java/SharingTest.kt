/*
 * Checks how the sharing URL builder turns issue ids, page ids, share texts and sharing properties
 * into the text a user shares. The first test uses the builder of a launched MainActivity, so its
 * expected URLs follow the app's configured domain and templates. The second test builds its own
 * builder over an AppConfig in TEST release mode to pin the template rules. Expected strings are
 * written out in full, so any change in prefix text, separators or query parameters fails.
 */
import app.sharing.SharingUrlBuilder
import app.sharing.UrlTemplate
import com.raltalor.purple.android.commons.bundle.SharingProperties
import com.raltalor.purple.android.config.AppConfig
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.config.ReleaseMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private val builder = TestApp.launch().get().sharingUrlBuilder

    @Test
    fun buildsShareUrlsFromTheAppsConfiguration() {
        // The two expected results show that a dotted id keeps only its part after the last dot
        // ("2024-05"), while an id without dots is used as it is.
        assertEquals("Read this issue: https://kiosk.example.com/issue/2024-05", builder.buildIssueShareUrl("com.example.issue.2024-05"))
        assertEquals("Read this issue: https://kiosk.example.com/issue/7", builder.buildIssueShareUrl("7"))
        // With no share text, the URL uses the second argument ("cover") in place of the page id
        // "p1". On the next line, an empty second argument falls back to "p1", and a given text
        // goes before the URL with a space.
        assertEquals("https://kiosk.example.com/issue/i/page/cover", builder.buildPageShareText("p1", "cover", null, null, "i"))
        assertEquals("Look here https://kiosk.example.com/issue/i/page/p1", builder.buildPageShareText("p1", "", "Look here", "", "i"))
        // When sharing properties are given, the result is their text and URL, and no page URL is
        // built.
        assertEquals("Look https://ext", builder.buildPageShareTextFromProperties("p1", "a", SharingProperties("Look", "https://ext"), "i"))
        // With null properties and a null second argument, the result is the page URL alone, built
        // from the page id.
        assertEquals("https://kiosk.example.com/issue/i/page/p1", builder.buildPageShareTextFromProperties("p1", null, null, "i"))
    }

    @Test
    fun templateRules() {
        val testConfig = AppConfig(null, "https://{domain}/{issueId}?x=1", "https://{domain}/{page}", null)
        val testBuilder = SharingUrlBuilder(ConfigurationManager(testConfig, "d", ReleaseMode.TEST))
        // Under this config, a dotted id gives null rather than a URL.
        assertNull(testBuilder.buildIssueShareUrl("a.b"))
        assertEquals("https://d/p?test=true", testBuilder.buildPageShareText("p", null, null, null, "i"))
        assertEquals("https://d/7?x=1&test=true", UrlTemplate.create(testConfig.urlTemplate).setDomain("d").setIssueId("7").setTestMode(true).build())
    }
}
