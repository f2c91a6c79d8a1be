package dev.alvin.smbexplorer

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation

internal fun FileIdBothDirectoryInformation.toEntry() = RemoteEntry(
    name = fileName,
    isDirectory = fileAttributes.toInt() and 0x00000010 != 0,
    size = endOfFile,
    lastWriteTimeMillis = lastWriteTime.toEpochMillis(),
)

/**
 * Example: "/a/./b/" becomes "a\b"; any ".." segment is rejected.
 */
internal fun normalize(path: String): String {
    val parts = path.replace('/', '\\').split('\\')
        .filter { it.isNotEmpty() && it != "." }
    require(parts.none { it == ".." }) { "Parent path segments are not allowed" }
    return parts.joinToString("\\")
}
