/*
 * Drives the connection form and the saved-share list against the live test share, then checks
 * both the screen and what SavedShareStore holds afterwards. Tests either fill the form through
 * fillForm or seed a share with restartWithSavedShare. They cover saving, a failed login, the
 * advanced read test, editing and deleting. Store checks run only after the UI has reached the
 * expected state.
 */
package dev.alvin.smbexplorer

import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class ProbeScreenTest {
    @get:Rule
    val app = appRule()

    /**
     * This is a getter, so each use builds a store on the current activity and reads what is saved
     * at that moment.
     */
    private val store get() = SavedShareStore(app.activity)

    /**
     * Waits for the form before typing. The domain field is left untouched, matching the empty
     * domain of TestServer.target.
     */
    private fun fillForm(password: String = TestServer.password) {
        app.waitForText("Test & save connection")
        app.onNodeWithText("Host or IPv4 / IPv6").performTextReplacement(TestServer.host)
        app.onNodeWithText("Port").performTextReplacement(TestServer.port)
        app.onNodeWithText("Share").performTextReplacement(TestServer.share)
        app.onNodeWithText("Username (blank = Guest)").performTextReplacement(TestServer.user)
        app.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test
    fun startOpensTheFormWhenNothingIsSaved() {
        app.waitForText("New connection")
        app.onNodeWithText("SMB Explorer").assertExists()
        app.onNodeWithText("Your network shares").assertExists()
        // With every field empty, the button is disabled.
        app.onNodeWithText("Test & save connection").assertIsNotEnabled()
    }

    @Test
    fun damagedSavedSharesAreReportedAndReplacedOnTheNextSave() {
        // Writes a value the store cannot read, then recreates the activity so its start-up load
        // hits it.
        app.activity.getSharedPreferences("saved_shares", 0).edit().putString("connections", "AAAA").commit()
        app.activityRule.scenario.recreate()
        app.waitForText("Could not read saved shares: IllegalArgumentException")
        fillForm()
        app.onNodeWithText("Test & save connection").performClick()
        app.waitForText("notes.txt", substring = true)
        // The save replaces the damaged value, leaving exactly the one new share.
        assertEquals(TestServer.target, store.load().single().target)
    }

    @Test
    fun testAndSaveStoresTheShareEncryptedAndOpensTheBrowser() {
        fillForm()
        app.onNodeWithText("Test & save connection").performClick()
        app.waitForText("notes.txt", substring = true)
        app.onNodeWithText("Refresh").assertExists()
        assertEquals(TestServer.target, store.load().single().target)
        val stored = app.activity.getSharedPreferences("saved_shares", 0).getString("connections", null)!!
        // ISO_8859_1 maps every byte to one character, so the decoded bytes can be searched for
        // the password as plain text.
        assertFalse(String(Base64.decode(stored, Base64.NO_WRAP), Charsets.ISO_8859_1).contains(TestServer.password))
    }

    @Test
    fun wrongPasswordFailsAndANonNumericPortDisablesTheButton() {
        fillForm(password = "wrong")
        app.onNodeWithText("Test & save connection").performClick()
        app.waitForText("Test or save failed: ", substring = true)
        // A failed test saves nothing.
        assertTrue(store.load().isEmpty())
        // Even with the other fields valid, a port that is not a number disables the button.
        app.onNodeWithText("Port").performTextReplacement("44a")
        app.onNodeWithText("Test & save connection").assertIsNotEnabled()
    }

    @Test
    fun advancedTestListsTheFolderAndHashesThreeRanges() {
        fillForm()
        app.onNodeWithText("Advanced connection test").performClick()
        app.onNodeWithText("Exact remote file for FS reads").performTextReplacement("docs/numbers.txt")
        app.onNodeWithText("Test listing & range read").performClick()
        app.waitForText("offset 0:", substring = true)
        val data = File(TestServer.root, "docs/numbers.txt").readBytes()
        val chunk = 64 * 1024
        // Hashes the start, the middle and the last 64 KiB, so a 200000-byte file gives offsets 0,
        // 100000 and 134464. The file must be at least 128 KiB, or the middle chunk runs past its
        // end.
        val ranges = listOf(0, data.size / 2, data.size - chunk).joinToString("; ") { offset ->
            val digest = MessageDigest.getInstance("SHA-256").digest(data.copyOfRange(offset, offset + chunk))
            "offset $offset: $chunk bytes, SHA-256 ${digest.joinToString("") { "%02x".format(it) }}"
        }
        // The root has five entries, and the hashes are expected in the same message.
        app.onNodeWithText("5 entries in", substring = true).assertTextContains(ranges, substring = true)
        app.onNodeWithText("📁 docs").assertExists()
        app.onNodeWithText("📄 notes.txt").assertExists()
        // The advanced test does not save the share.
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun aSavedShareShowsAfterARestartAndOpensTheBrowser() {
        app.restartWithSavedShare()
        app.onNodeWithText(TestServer.target.card).performClick()
        app.waitForText("notes.txt", substring = true)
    }

    @Test
    fun editKeepsTheIdAndNewConnectionClearsTheForm() {
        val saved = app.restartWithSavedShare()
        app.onNodeWithContentDescription("More").performClick()
        app.onNodeWithText("Edit connection").performClick()
        app.onNodeWithText("Host or IPv4 / IPv6").assertTextEquals("Host or IPv4 / IPv6", TestServer.host)
        app.onNodeWithText("Test & save connection").performClick()
        app.waitForText("Refresh")
        // Saving an edited share keeps its id instead of adding a second one.
        assertEquals(listOf(saved.id), store.load().map { it.id })
        app.onNodeWithText("Back").performClick()
        app.onNodeWithText("New connection").performClick()
        app.onNodeWithText("Host or IPv4 / IPv6").assertTextEquals("Host or IPv4 / IPv6", "")
    }

    @Test
    fun deletingTheLastShareReopensTheForm() {
        app.restartWithSavedShare()
        app.onNodeWithContentDescription("More").performClick()
        app.onNodeWithText("Delete…").performClick()
        // Delete… opens a confirmation, and its Delete button removes the share.
        app.onNodeWithText("Delete").performClick()
        app.waitForText("Test & save connection")
        assertTrue(store.load().isEmpty())
    }
}
