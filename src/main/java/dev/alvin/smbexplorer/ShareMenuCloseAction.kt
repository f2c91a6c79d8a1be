/*
 * Closes the share menu by clearing the id of the share whose menu is open.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

class ShareMenuCloseAction(
    private val shareMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        shareMenuId.value = null
    }
}
