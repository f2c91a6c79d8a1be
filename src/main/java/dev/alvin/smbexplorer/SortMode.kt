/*
 * The available sort orders, each carrying a human-readable label string.
 */
package dev.alvin.smbexplorer

enum class SortMode(val label: String) {
    NameAsc("Name A–Z"),
    NameDesc("Name Z–A"),
    Newest("Newest first"),
    Oldest("Oldest first"),
    Largest("Largest first"),
    Smallest("Smallest first"),
    FileType("File type"),
}
