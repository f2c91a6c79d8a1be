/*
 * Closes the share menu and puts the share in pendingDelete. Nothing is removed here; removal is
 * left to code that acts on pendingDelete.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

class ShareMenuDeleteAction(
    private val item: SavedShare,
    private val shareMenuId: MutableState<String?>,
    private val pendingDelete: MutableState<SavedShare?>,
) : () -> Unit {
    override fun invoke() {
        shareMenuId.value = null
        pendingDelete.value = item
    }
}
