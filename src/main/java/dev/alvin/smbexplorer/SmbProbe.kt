/*
 * Connects to an SMB disk share, times a listing of one folder and, when a sample file is given,
 * hashes up to three 64 KiB ranges of it. run opens a connection, then a session, then the share,
 * and closes them in reverse order through use and finally blocks. readRanges only works while
 * that share is open. normalize turns both paths into backslash-separated relative paths and
 * rejects parent segments. The client lives as long as the probe and is released by close.
 */
package dev.alvin.smbexplorer

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File

import java.io.Closeable
import java.security.MessageDigest
import java.util.EnumSet

internal class SmbProbe : Closeable {
    private val client = SMBClient()

    fun run(target: SmbTarget, folder: String, sampleFile: String?): ProbeResult {
        require(target.host.isNotBlank() && target.share.isNotBlank())
        require(target.port in 1..65535)
        // Normalizing before connecting makes a path with a parent segment fail before any network
        // work.
        val path = normalize(folder)
        val connection = client.connect(target.host.trim(), target.port)
        try {
            val session = connection.authenticate(
                AuthenticationContext(target.username, target.password.toCharArray(), target.domain),
            )
            try {
                session.connectShare(target.share.trim()).use { raw ->
                    val disk = raw as? DiskShare
                        ?: throw IllegalArgumentException("The selected share is not a disk share")
                    val started = System.nanoTime()
                    val entries = disk.list(path)
                        .filterNot { it.fileName == "." || it.fileName == ".." }
                        .map { it.toEntry() }
                    // Covers only the listing and mapping, truncated to whole milliseconds:
                    // 2,500,000 ns gives 2.
                    val listingMillis = (System.nanoTime() - started) / 1_000_000L
                    // A null or blank sample file skips the reads and gives an empty list.
                    val reads = if (sampleFile.isNullOrBlank()) {
                        emptyList()
                    } else {
                        readRanges(disk, normalize(sampleFile))
                    }
                    return ProbeResult(entries, listingMillis, reads)
                }
            } finally {
                session.close()
            }
        } finally {
            connection.close()
        }
    }

    private fun readRanges(share: DiskShare, path: String): List<RangeResult> {
        val file = share.openFile(
            path,
            EnumSet.of(AccessMask.GENERIC_READ),
            EnumSet.noneOf(FileAttributes::class.java),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            EnumSet.noneOf(SMB2CreateOptions::class.java),
        )
        try {
            val size = file.length
            // For a size of 100,000 the offsets are 0, 50,000 and 34,464. For a size of 1,000 they
            // are 0, 500 and 0, and distinct leaves 0 and 500. An empty file gives only 0.
            val offsets = listOf(
                0L,
                (size / 2).coerceAtLeast(0),
                (size - Chunk).coerceAtLeast(0),
            ).distinct()
            return offsets.map { offset ->
                val buffer = ByteArray(Chunk)
                // A negative count becomes zero, and only the bytes actually read are hashed, so a
                // range near the end hashes fewer bytes.
                val read = file.read(buffer, offset).coerceAtLeast(0)
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(buffer.copyOf(read))
                    .joinToString(separator = "") { "%02x".format(it) }
                RangeResult(offset, read, digest)
            }
        } finally {
            file.close()
        }
    }

    override fun close() = client.close()

    private companion object {
        const val Chunk = 64 * 1024
    }
}

/**
 * The directory flag comes from the attribute bit, and the size is the end-of-file value.
 */
internal fun FileIdBothDirectoryInformation.toEntry() = RemoteEntry(
    name = fileName,
    directory = (fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L,
    size = endOfFile,
    modifiedAt = lastWriteTime.toEpochMillis(),
)

/**
 * The file's size: the end of file from its standard information.
 */
internal val File.length: Long
    get() = getFileInformation(FileStandardInformation::class.java).endOfFile

/**
 * "/a//./b/" becomes "a\b", and an empty or root path becomes an empty string.
 */
internal fun normalize(path: String): String {
    val parts = path.replace('/', '\\').split('\\')
        .filter { it.isNotEmpty() && it != "." }
    require(parts.none { it == ".." }) { "Parent path segments are not allowed" }
    return parts.joinToString("\\")
}
