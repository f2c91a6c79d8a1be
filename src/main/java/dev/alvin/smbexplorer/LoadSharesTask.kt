/*
 * Reads the saved shares, turning any thrown error into a failed Result.
 */
package dev.alvin.smbexplorer

class LoadSharesTask(
    private val store: SavedShareStore,
) {
    suspend operator fun invoke(): Result<List<SavedShare>> {
        return runCatching {
            store.load()
        }
    }
}
