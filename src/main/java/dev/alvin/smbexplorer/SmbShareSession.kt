/*
 * Keeps one SMB disk share open for a target and serves folder listings and whole-file reads from
 * it. The constructor connects, signs in and opens the share in that order, closing the client if
 * a later step fails. The list and read methods then reuse that one share handle, and close
 * releases share, session, connection and client.
 */
package dev.alvin.smbexplorer

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.EnumSet

internal class SmbShareSession(target: SmbTarget) : Closeable {
    private val client = SMBClient()
    private val connection = client.connect(target.host.trim(), target.port)
    // If signing in or opening the share fails, closing the client closes the connection and the
    // session opened so far.
    private val session = runCatching {
        connection.authenticate(
            AuthenticationContext(target.username, target.password.toCharArray(), target.domain)
        )
    }.onFailure { client.close() }.getOrThrow()
    /**
     * The cast throws if the share is not a disk share, and that failure also closes the client.
     */
    private val share = runCatching { session.connectShare(target.share.trim()) as DiskShare }
        .onFailure { client.close() }.getOrThrow()

    fun list(folder: String): ProbeResult {
        val started = System.nanoTime()
        val entries = share.list(normalize(folder))
            .filter { it.fileName != "." && it.fileName != ".." }
            .map { it.toEntry() }
        // Converts elapsed nanoseconds to whole milliseconds, so 2,500,000 ns gives 2.
        return ProbeResult(entries, (System.nanoTime() - started) / 1_000_000L, emptyList())
    }

    /**
     * The default limit is 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    fun read(path: String, maxBytes: Long = 64L * 1024L * 1024L): ByteArray {
        val file = share.openFile(
            normalize(path),
            EnumSet.of(AccessMask.GENERIC_READ),
            EnumSet.noneOf(FileAttributes::class.java),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            EnumSet.noneOf(SMB2CreateOptions::class.java)
        )
        try {
            val total = file.length
            // Rejects oversized files before any buffer is allocated.
            require(total in 0..maxBytes) { "Image exceeds the 64 MB viewer limit" }
            val output = ByteArrayOutputStream(file.length.toInt())
            val buffer = ByteArray(256 * 1024)
            var offset = 0L
            while (offset < file.length) {
                val read = file.read(buffer, offset)
                // A read of zero or fewer bytes would never advance the offset, so it fails
                // instead of looping.
                require(read > 0) { "Image ended before all bytes were read" }
                output.write(buffer, 0, read)
                offset += read
            }
            return output.toByteArray()
        } finally {
            file.close()
        }
    }

    override fun close() {
        // Closes each handle in reverse order of opening.
        share.close(); session.close(); connection.close(); client.close()
    }
}
