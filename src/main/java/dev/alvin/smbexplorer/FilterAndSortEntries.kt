/*
 * Narrows a listing by a case-insensitive name search and the chosen file filter, then sorts the
 * result.
 */
package dev.alvin.smbexplorer

import androidx.compose.runtime.MutableState

internal fun filterAndSortEntries(
    entries: List<RemoteEntry>,
    searchState: MutableState<String>,
    filterState: MutableState<FileFilter>,
    sortState: MutableState<SortMode>
): List<RemoteEntry> {
    // compareByDescending on the Boolean directory flag puts true first, so directories come
    // before files, and ties go to comparator(sortState.value).
    return entries
        .asSequence()
        .filter { it.name.contains(searchState.value, ignoreCase = true) }
        .filter { filterState.value.matches(it) }
        // Directories first, then the selected sort order.
        .sortedWith(
            compareByDescending<RemoteEntry> { it.directory }
                .then(comparator(sortState.value))
        )
        .toList()
}
