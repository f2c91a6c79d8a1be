package dev.alvin.smbexplorer

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.smbj.share.File

internal fun FileIdBothDirectoryInformation.toEntry() = RemoteEntry(
    name = fileName,
    directory = (fileAttributes.toInt() and 0x00000010) != 0,
    size = endOfFile,
    modifiedAt = lastWriteTime.toEpochMillis(),
)

/**
 * The file's size: the end of file from its standard information.
 */
internal val File.length: Long
    get() = getFileInformation(FileStandardInformation::class.java).endOfFile

/**
 * Example: "/a/./b/" becomes "a\b"; any ".." segment is rejected.
 */
internal fun normalize(path: String): String {
    val parts = path.replace('/', '\\').split('\\')
        .filter { it.isNotEmpty() && it != "." }
    require(parts.none { it == ".." }) { "Parent path segments are not allowed" }
    return parts.joinToString("\\")
}
