/*
 * Opens a saved share for editing from its menu. The menu is closed first, then loadConnection
 * gets the share and the form, listing and status holders, and finally the connection form is
 * shown. It follows the same steps as the connect action, except that it shows the form rather
 * than setting a share to browse.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

internal class ShareMenuEditAction(
    private val item: SavedShare,
    private val shareMenuId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val host: MutableState<String>,
    private val share: MutableState<String>,
    private val port: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val domain: MutableState<String>,
    private val folder: MutableState<String>,
    private val sample: MutableState<String>,
    private val entries: MutableState<List<RemoteEntry>>,
    private val status: MutableState<String>,
    private val showConnectionForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shareMenuId.value = null
        loadConnection(
            item = item,
            selectedId = selectedId,
            host = host,
            share = share,
            port = port,
            username = username,
            password = password,
            domain = domain,
            folder = folder,
            sample = sample,
            entries = entries,
            status = status,
        )
        // This runs after loadConnection, so any values it writes are already in place when the
        // form is shown.
        showConnectionForm.value = true
    }
}
