/*
 * Offset, byte count and SHA-256 text of one range read, shown in probe status.
 */
package dev.alvin.smbexplorer

internal data class RangeResult(
    val offset: Long,
    val bytesRead: Int,
    val sha256: String,
)
