/*
 * Runs listings and reads for one SmbTarget through a single lazily opened SmbShareSession,
 * serialized by a mutex, and keeps the last twenty listings for cached(). close() only queues
 * shutdown on its own scope, and that shutdown waits for any running call before closing the
 * session.
 */
package dev.alvin.smbexplorer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BrowseRepository(
    private val target: SmbTarget,
) {
    private var session: SmbShareSession? = null
    private val mutex = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Access-ordered, so the first key is the least recently used listing.
    private val cache = LinkedHashMap<String, ProbeResult>(20, 0.75f, true)

    fun cached(path: String): ProbeResult? =
        synchronized(cache) { cache[path] }

    suspend fun list(path: String): ProbeResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Created on first use, then shared by list and read; if construction throws, session
            // stays null and the next call tries again.
            val current = session ?: SmbShareSession(target).also { session = it }
            current.list(path).also { result ->
                synchronized(cache) {
                    cache[path] = result
                    // A twenty-first distinct path evicts the least recently used one, and a list
                    // that throws caches nothing.
                    if (cache.size > 20) cache.remove(cache.keys.first())
                }
            }
        }
    }

    suspend fun read(path: String): ByteArray = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = session ?: SmbShareSession(target).also { session = it }
            current.read(path)
        }
    }

    fun close() {
        scope.launch {
            mutex.withLock {
                session?.close()
                session = null
            }
            scope.cancel()
        }
    }
}
