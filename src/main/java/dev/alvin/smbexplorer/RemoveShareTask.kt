/*
 * Deletes by id, then reloads, so callers get the list as stored after removal.
 */
package dev.alvin.smbexplorer

class RemoveShareTask(
    private val store: SavedShareStore,
    private val item: SavedShare,
) {
    suspend operator fun invoke(): List<SavedShare> {
        store.delete(item.id)
        return store.load()
    }
}
