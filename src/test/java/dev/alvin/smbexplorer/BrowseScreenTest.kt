/*
 * Drives the browse screen against the live test share. Each test saves the share, restarts the
 * app and taps its card, then polls the names shown in the scrollable list. The expectations
 * depend on the share holding exactly the names in root and docs, in that order under the default
 * sort. Image checks walk the Android View tree.
 */
package dev.alvin.smbexplorer

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * A tall screen lets every row of these short listings be laid out at once, so names() can see
 * them all.
 */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class BrowseScreenTest {
    @get:Rule
    val app = appRule()

    /**
     * Saves the share with the given start folder, restarts and taps its card, so the browser
     * opens in that folder.
     */
    private fun open(folder: String = "", target: SmbTarget = TestServer.target) {
        app.restartWithSavedShare(folder, target)
        app.onNodeWithText(target.card).performClick()
    }

    private val root = arrayOf("broken.png", "docs", "green.png", "notes.txt", "red.png")
    private val docs = arrayOf("blue.png", "fake.png", "numbers.txt", "yellow.png")

    private fun openDocs() {
        open()
        waitForNames(*root)
        app.onNodeWithText("docs").performClick()
        waitForNames(*docs)
    }

    /**
     * Rows are the nodes whose parent can scroll to an index. Each row's text is joined and cut at
     * the first " (", keeping only the name.
     */
    private fun names() = app.onAllNodes(hasParent(hasScrollToIndexAction())).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString().substringBefore(" (") }

    /**
     * The whole list is compared in order, so a missing, extra or misplaced row keeps it waiting
     * until the timeout.
     */
    private fun waitForNames(vararg expected: String) = app.waitFor { names() == expected.toList() }

    /**
     * Searches depth first for the first ImageView holding a drawable, and gives null while none
     * is shown.
     */
    private fun shownImage(view: View = app.activity.window.decorView): Drawable? =
        (view as? ImageView)?.drawable ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { shownImage(it) }

    @Test
    fun browseEntersFoldersGoesUpAndNarrowsAndSortsTheList() {
        openDocs()
        // Tapping the share name returns from docs to the share's root.
        app.onNodeWithText(TestServer.share).performClick()
        waitForNames(*root)
        app.onNodeWithText("docs").performClick()
        waitForNames(*docs)
        app.onNodeWithText("Back").performClick()
        waitForNames(*root)
        app.onNodeWithText("Refresh").performClick()
        waitForNames(*root)
        // "E" matches regardless of case, so every root name with an e stays and docs, which has
        // none, goes.
        app.onNodeWithText("Search").performTextReplacement("E")
        waitForNames("broken.png", "green.png", "notes.txt", "red.png")
        app.onNodeWithText("Search").performTextReplacement("")
        app.onNodeWithText("Folders").performClick()
        waitForNames("docs")
        app.onNodeWithText("Images").performClick()
        waitForNames("broken.png", "green.png", "red.png")
        app.onNodeWithText("All").performClick()
        app.onNodeWithText("Sort: Name A–Z").performClick()
        app.onNodeWithText("Name Z–A").performClick()
        // Z–A orders folders among files, so docs sits between green.png and broken.png.
        waitForNames("red.png", "notes.txt", "green.png", "docs", "broken.png")
    }

    @Test
    fun aFolderThatCannotBeOpenedShowsTheError() {
        open(folder = "missing")
        app.waitForText("Could not open folder: ", substring = true)
    }

    @Test
    fun aShareThatCannotBeOpenedShowsTheErrorAndLeavesNoConnectionOpen() {
        // smbj reads each open connection on a thread of this name.
        fun readers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Packet Reader for") }
        val before = readers()
        open(target = TestServer.target.copy(share = "missing"))
        app.waitForText("Could not open folder: ", substring = true)
        // Threads that existed before the test are excluded, so only readers opened by this failed
        // open must end.
        app.waitFor { (readers() - before).isEmpty() }
    }

    @Test
    fun tappingAFileShowsItsDetails() {
        openDocs()
        app.onNodeWithText("numbers.txt", substring = true).performClick()
        val file = File(TestServer.root, "docs/numbers.txt")
        // Uses the default locale's date-time format, which the details line is expected to match.
        val modified = DateFormat.getDateTimeInstance().format(Date(file.lastModified()))
        app.onNodeWithText("Size: ${file.length()} bytes", substring = true)
            .assertTextContains("Size: ${file.length()} bytes\nModified: $modified\nPath: docs\\numbers.txt")
    }

    @Test
    fun theViewerDecodesImagesAndMovesThroughTheFolder() {
        // As on a device, bytes that are no image fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        openDocs()
        app.onNodeWithText("yellow.png", substring = true).performClick()
        // yellow.png is the third of the three images in docs (blue.png, fake.png, yellow.png),
        // and numbers.txt is not counted.
        app.waitForText("3 / 3")
        app.waitFor { shownImage() != null }
        // A width taken from the file shows that real decoding happened.
        assertEquals(8, shownImage()!!.intrinsicWidth)
        app.onNodeWithText("Previous").performClick()
        // fake.png fails to decode, yet the counter still moves to it.
        app.waitForText("Could not open image: ", substring = true)
        app.onNodeWithText("2 / 3").assertExists()
        app.onNodeWithText("Previous").performClick()
        app.waitForText("1 / 3")
        app.onNodeWithText("blue.png").assertExists()
        app.onNodeWithText("Next").performClick()
        app.waitForText("2 / 3")
        app.onRoot().performTouchInput { swipeLeft() }
        app.waitForText("3 / 3")
    }
}
