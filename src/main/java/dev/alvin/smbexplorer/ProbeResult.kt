/*
 * Result of one probe: listed entries, listing time in milliseconds and any range reads.
 */
package dev.alvin.smbexplorer

internal data class ProbeResult(
    val entries: List<RemoteEntry>,
    val listingMs: Long,
    val ranges: List<RangeResult>,
)
