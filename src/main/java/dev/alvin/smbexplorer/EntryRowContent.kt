/*
 * Draws one clickable row for a remote entry and routes taps by the entry's kind. A directory
 * extends the shared path and clears the search text, an image goes to the selected-image state,
 * and any other file goes to the selected-file state. The row shows a kind symbol, the name, size
 * and date for non-directories, and a trailing chevron. The caller owns all of this state, and the
 * row only writes it through the MutableState handles.
 */
package dev.alvin.smbexplorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class EntryRowContent(
    private val entry: RemoteEntry,
    private val pathState: MutableState<String>,
    private val searchState: MutableState<String>,
    private val selectedImageState: MutableState<RemoteEntry?>,
    private val selectedFileState: MutableState<RemoteEntry?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The directory check comes first, so a directory is never opened as an image
                    // even if isImage would also match it.
                    if (entry.directory) {
                        // Descend into the directory using backslash-separated share paths.
                        pathState.value =
                            if (pathState.value.isEmpty()) {
                                // At the share root the entry name alone becomes the path; below
                                // it, path "docs" with entry "a" becomes "docs\a".
                                entry.name
                            } else {
                                "${pathState.value}\\${entry.name}"
                            }
                        // Clearing the search on descent keeps the old query from filtering the
                        // new directory's listing.
                        searchState.value = ""
                    } else if (entry.isImage()) {
                        selectedImageState.value = entry
                    } else {
                        selectedFileState.value = entry
                    }
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The symbol uses the same order of checks as the click handler: directory, then
            // image, then any other file.
            val symbol = if (entry.directory) "▣" else if (entry.isImage()) "▧" else "▤"
            Text(
                text = symbol,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge
            )
            // A weight of 1f gives the text column all the width left after the symbol and the
            // chevron.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.name,
                    style = MaterialTheme.typography.bodyLarge
                )
                // Directories show only their name; the size and date line appears for files
                // alone.
                if (!entry.directory) {
                    Text(
                        text = "${formatSize(entry.size)} · ${formatDate(entry.modifiedAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Text(
                text = "›",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
