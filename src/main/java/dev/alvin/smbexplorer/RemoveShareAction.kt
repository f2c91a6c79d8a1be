/*
 * Removes a saved share and updates the library screen state. The store work runs through
 * RemoveShareTask. On success it replaces the list, clears a selection that pointed at the removed
 * share and sets a status line. Any exception leaves the list and selection unchanged and reports
 * only the error's class name.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveShareAction(
    private val item: SavedShare,
    private val store: SavedShareStore,
    private val savedShares: MutableState<List<SavedShare>>,
    private val selectedId: MutableState<String?>,
    private val showConnectionForm: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            // Delete and reload run on the IO dispatcher; the state writes below run after it
            // returns, back on the caller's context.
            val shares = withContext(Dispatchers.IO) {
                RemoveShareTask(
                    store = store,
                    item = item,
                )()
            }
            savedShares.value = shares
            if (selectedId.value == item.id) {
                selectedId.value = null
            }
            // With no shares left, the connection form is shown so a new one can be entered.
            if (savedShares.value.isEmpty()) {
                showConnectionForm.value = true
            }
            status.value = "Saved share removed."
        } catch (error: Exception) {
            status.value = "Could not remove share: ${error::class.java.simpleName}"
        }
    }
}
