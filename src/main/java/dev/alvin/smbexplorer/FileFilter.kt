/*
 * Five filter categories; no behavior is attached to them here.
 */
package dev.alvin.smbexplorer

internal enum class FileFilter {
    All,
    Images,
    Videos,
    Other,
    Folders,
}
