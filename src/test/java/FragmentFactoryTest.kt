/*
 * Checks that the activity's fragment factory puts each fragment's inputs into its arguments
 * bundle under fixed keys. The factory comes from a MainActivity launched through TestApp. Each
 * test builds fragments with it and compares requireArguments() against the values it passed in.
 * Loader fragments are checked for both catalog issue kinds, and the factory must refuse any other
 * Issue. Pager and storytelling fragments are checked for every argument they take.
 */
import app.catalog.DatabaseCatalogIssue
import app.catalog.DatabaseCatalogPreviewIssue
import app.catalog.IssueSettings
import app.issue.Issue
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialIssueInfo.InitialPageInfo
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.storytellingengine.android.StorytellingEngineArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentFactoryTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test launches its own
     * activity and gets its own factory.
     */
    private val factory = TestApp.launch().get().fragmentFactory

    @Test
    fun loaderFragmentsCarryTheIssueSettings() {
        // The two issues differ in every setting: GRID with labels on, and LIST with labels off. A
        // key swapped between the issues, or a value written as a constant, fails for one of them.
        for (issue in listOf(DatabaseCatalogIssue("1", IssueSettings(TocStyle.GRID, true)), DatabaseCatalogPreviewIssue("2", IssueSettings(TocStyle.LIST, false)))) {
            val arguments = factory.createIssueLoaderFragment(issue).requireArguments()
            assertEquals(issue, arguments.getSerializable("issue"))
            // The settings are read from whichever catalog kind the issue is. The cast on the
            // right throws ClassCastException if a third kind is added to the list.
            val settings = (issue as? DatabaseCatalogIssue)?.settings ?: (issue as DatabaseCatalogPreviewIssue).settings
            assertEquals(settings.tocStyle, arguments.getSerializable("tocStyle"))
            assertEquals(settings.pageLabelsEnabled, arguments.getBoolean("pageLabelsEnabled"))
        }
        // The assertion is true only for an IllegalArgumentException. Any other exception, or
        // none, fails the test.
        assertTrue(runCatching { factory.createIssueLoaderFragment(object : Issue {}) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun pagerAndStorytellingFragmentsCarryTheirArguments() {
        val issue = DatabaseCatalogIssue("1", IssueSettings(TocStyle.LIST, true))
        val given = listOf(issue, ContentBundle("/c"), true, TocStyle.GRID, false, true, false, InitialPageInfo(3))
        // The boolean arguments alternate between true and false. Two neighbouring booleans stored
        // under each other's keys change the mapped list and fail the test.
        val pager = factory.createIssuePagerFragment(issue, ContentBundle("/c"), true, TocStyle.GRID, false, true, false, InitialPageInfo(3))
        val arguments = pager.requireArguments()
        val names = listOf(
            "issue", "contentBundle", "disableTocMenuButton", "tocStyle",
            "pageLabelsEnabled", "isForceContentSharingEnabled", "contentShareIconDisabled", "initialPage"
        )
        // Bundle.get returns null for a missing key, so a key that the factory never writes shows
        // up as null at its position.
        assertEquals(given, names.map { arguments.get(it) })
        val engineArguments = StorytellingEngineArgs.Arguments("doc")
        // The storytelling fragment is checked only through its bundle: the engine arguments must
        // come back from the "arguments" key.
        assertEquals(engineArguments, factory.createStorytellingFragment(engineArguments).requireArguments().getSerializable("arguments"))
    }
}
