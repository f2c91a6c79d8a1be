/*
 * Closes the given browse repository when the enclosing disposable effect is disposed.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.DisposableEffectResult

internal class RepositoryDisposer(
    private val repository: BrowseRepository
) : DisposableEffectResult {
    override fun dispose() {
        repository.close()
    }
}
