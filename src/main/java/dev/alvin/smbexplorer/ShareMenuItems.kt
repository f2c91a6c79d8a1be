/*
 * Builds the two entries of a saved share's menu, edit and remove. Each entry's click handler is
 * an action object that holds the share and the state holders it writes. Edit loads the share into
 * the connection form. Remove only stages the share in pendingDelete. The ColumnScope receiver
 * lets the entries sit in a column-based menu body.
 */
package dev.alvin.smbexplorer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ShareMenuItems(
    item: SavedShare,
    shareMenuId: MutableState<String?>,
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
    showConnectionForm: MutableState<Boolean>,
    pendingDelete: MutableState<SavedShare?>,
) {
    DropdownMenuItem(
        text = { Text(text = "Edit connection") },
        onClick = remember(item) {
            ShareMenuEditAction(
                item = item,
                shareMenuId = shareMenuId,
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
                showConnectionForm = showConnectionForm,
            )
        },
    )
    DropdownMenuItem(
        text = { Text(text = "Remove from library", color = MaterialTheme.colorScheme.error) },
        onClick = remember(item) {
            ShareMenuDeleteAction(
                item = item,
                shareMenuId = shareMenuId,
                pendingDelete = pendingDelete,
            )
        },
    )
}
