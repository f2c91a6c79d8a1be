/*
 * Opens this share's menu by storing its id; shareMenuId holds one id, so only one menu is open at
 * a time.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

class ShareMenuOpenAction(
    private val item: SavedShare,
    private val shareMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        shareMenuId.value = item.id
    }
}
