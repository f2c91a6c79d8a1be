/*
 * Sets up what the UI tests share: the live server's settings read from the environment, the
 * compose rule with the keystore stub, polling helpers with a 20-second limit, and a way to start
 * the app with one share already saved.
 */
package dev.alvin.smbexplorer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.test.StandardTestDispatcher
import stubs.AndroidKeyStoreStub

/**
 * Settings of the loopback Samba server that tools/with-smb-server.sh starts around the tests.
 */
internal object TestServer {
    val host = setting("SMB_HOST")
    val port = setting("SMB_PORT")
    val share = setting("SMB_SHARE")
    val user = setting("SMB_USER")
    val password = setting("SMB_PASSWORD")
    val root = setting("SMB_ROOT")
    /**
     * port.toInt throws if SMB_PORT is not a number, and the domain is empty.
     */
    val target = SmbTarget(host, share, port.toInt(), user, password, "")

    /**
     * Any missing variable fails the first use of TestServer with this message.
     */
    private fun setting(name: String) =
        checkNotNull(System.getenv(name)) { "$name is not set: run the tests through tools/with-smb-server.sh" }
}

/**
 * The app's rule, with the keystore stand-in registered. Its effects run on a standard test dispatcher, so
 * that, as on a device, the code after withContext(Dispatchers.IO) resumes on the main thread; the default,
 * unconfined one resumes it on the IO thread, where its state writes race the composition.
 */
@OptIn(ExperimentalTestApi::class)
internal fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    // The stub is installed before the rule exists, so the keystore is present when the activity
    // starts. install skips a provider that is already registered.
    AndroidKeyStoreStub.install()
    return createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
}

/**
 * The text of the target's card in the list of saved shares.
 */
internal val SmbTarget.card get() = "$host/$share"

/**
 * Polls for up to 20 seconds, after which waitUntil throws.
 */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(20_000, condition)

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Saves the share (the test share by default) and starts the activity again; returns once the share's card shows.
 */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.restartWithSavedShare(
    folder: String = "",
    target: SmbTarget = TestServer.target,
): SavedShare {
    // The first start's load has finished once the form is open, so it can't see this save.
    waitForText("Test & save connection")
    // Writes straight to the store, bypassing the form.
    val saved = SavedShareStore(activity).save(target, folder)
    // Recreating the activity makes the start-up load read the new share.
    activityRule.scenario.recreate()
    waitForText(target.card)
    return saved
}
