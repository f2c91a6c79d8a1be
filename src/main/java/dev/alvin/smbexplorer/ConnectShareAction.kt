/*
 * Connects to a saved share from the library. On invoke it passes the share and the shared form,
 * listing and status state holders to loadConnection, then marks the share as browsed.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

internal class ConnectShareAction(
    private val item: SavedShare,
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
    private val browsing: MutableState<SavedShare?>,
) : () -> Unit {
    override fun invoke() {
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
        // This runs after loadConnection, so any state it writes is already set when browsing
        // changes; unlike the edit action, showConnectionForm is left alone.
        browsing.value = item
    }
}
