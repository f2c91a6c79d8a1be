/*
 * Draws one saved-share row: a glyph, the share name over its host, and a button with a dropdown
 * menu. The constructor takes the state holders that the row's actions read and write, and passes
 * them on. The connection fields and browsing state go to ConnectShareAction, the menu id goes to
 * the open and close actions, and most of them go again to ShareMenuItems. Which menu is open is
 * kept as an item id in shareMenuState, so each recomposition derives the dropdown's visibility
 * from that id rather than from a flag stored per row.
 */
package dev.alvin.smbexplorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One saved share in the list: tapping the labels opens it, the button toggles its action menu.
private class ProbeScreenItemContent(
    private val item: SavedShare,
    private val selectedIdState: MutableState<String?>,
    private val hostState: MutableState<String>,
    private val shareState: MutableState<String>,
    private val portState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val domainState: MutableState<String>,
    private val folderState: MutableState<String>,
    private val sampleState: MutableState<String>,
    private val entriesState: MutableState<List<RemoteEntry>>,
    private val statusState: MutableState<String>,
    private val browsingState: MutableState<SavedShare?>,
    private val shareMenuState: MutableState<String?>,
    private val showConnectionFormState: MutableState<Boolean>,
    private val pendingDeleteState: MutableState<SavedShare?>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\u25a3",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall
            )
            // Keyed on item so a changed item gets a fresh action bound to it instead of the one
            // built for the previous item.
            val openShare = remember(item) {
                ConnectShareAction(
                    item,
                    selectedIdState,
                    hostState,
                    shareState,
                    portState,
                    usernameState,
                    passwordState,
                    domainState,
                    folderState,
                    sampleState,
                    entriesState,
                    statusState,
                    browsingState
                )
            }
            // Taking the remaining width pushes the menu button to the row's end; clickable comes
            // before padding, so the padded area also responds to taps.
            Column(
                modifier = Modifier
                    .weight(1.0f)
                    .clickable(onClick = openShare)
                    .padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
            ) {
                Text(item.target.share, style = MaterialTheme.typography.titleMedium)
                Text(
                    item.target.host,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            val toggleMenu = remember(item) { ShareMenuOpenAction(item, shareMenuState) }
            TextButton(onClick = toggleMenu) {
                Text("\u22ee")
            }
            // Built once without a key, since it refers only to shareMenuState and not to the
            // item.
            val dismissMenu = remember { ShareMenuCloseAction(shareMenuState) }
            // Open only while the stored id equals this item's id; storing another id, or null,
            // hides this menu.
            DropdownMenu(
                expanded = shareMenuState.value == item.id,
                onDismissRequest = dismissMenu
            ) {
                ShareMenuItems(
                    item, shareMenuState, selectedIdState, hostState, shareState, portState, usernameState, passwordState, domainState,
                    folderState, sampleState, entriesState, statusState, showConnectionFormState, pendingDeleteState
                )
            }
        }
    }
}
