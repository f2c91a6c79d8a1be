/*
 * One remote listing entry: name, directory flag, size and modification time.
 */
package dev.alvin.smbexplorer

internal data class RemoteEntry(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val modifiedAt: Long,
)
