package dev.alvin.smbexplorer

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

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
    val target = SmbTarget(host, share, port.toInt(), user, password, "")

    private fun setting(name: String) =
        checkNotNull(System.getenv(name)) { "$name is not set: run the tests through tools/with-smb-server.sh" }
}

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println("DEBUG waiting for $text: " + onRoot().printToString()); throw e }
