/*
 * Fills the connection form from one saved share. The selected id, every field of its target and
 * its folder are copied into the given states, and the numeric port becomes text (445 gives
 * "445"). A status line names the loaded host and share.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

/**
 * Loads a saved share into the connection form's states, as ProbeScreen's own loadConnection does.
 */
internal fun loadConnection(
    item: SavedShare,
    selectedId: MutableState<String?>,
    host: MutableState<String>,
    share: MutableState<String>,
    port: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    domain: MutableState<String>,
    folder: MutableState<String>,
    sample: MutableState<String>,
    entries: MutableState<List<RemoteEntry>>,
    status: MutableState<String>,
) {
    selectedId.value = item.id
    host.value = item.target.host; share.value = item.target.share; port.value = item.target.port.toString()
    username.value = item.target.username; password.value = item.target.password; domain.value = item.target.domain
    // Sample and entries are cleared so results from a previously loaded share are not shown against this one.
    folder.value = item.folder; sample.value = ""; entries.value = emptyList()
    // For host nas and share media the status reads "Loaded nas/media."
    status.value = "Loaded ${item.target.host}/${item.target.share}."
}
