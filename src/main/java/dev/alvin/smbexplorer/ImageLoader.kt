/*
 * Reads images through BrowseRepository.read and decodes them on Dispatchers.Default, sharing a
 * three-entry cache guarded by its own lock. load falls back from a cached Drawable to bytes,
 * which falls back from cached bytes to a read. Prefetches run on the loader's own scope until
 * close cancels it.
 */
package dev.alvin.smbexplorer

import android.graphics.drawable.Drawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads and decodes the images of one folder. What was last fetched for a name, a Drawable or,
 * for GIF and WebP prefetches, the raw bytes, is kept so that the next load of that name uses it.
 */
internal class ImageLoader(
    private val repository: BrowseRepository,
    private val folder: String,
) {
    /**
     * SupervisorJob keeps one failed prefetch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Access-ordered and kept to the image shown and its two neighbours.
    private val cache = object : LinkedHashMap<String, Any>(4, 0.75f, true) {
        // This is checked after each put, and with access order a fourth name evicts the one read
        // least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>) = size > 3
    }

    private fun cached(name: String) = synchronized(cache) { cache[name] }

    private fun keep(name: String, value: Any) = synchronized(cache) { cache[name] = value }

    /**
     * The path joins with a backslash, so folder "docs" and "blue.png" give "docs\blue.png", and
     * an empty folder reads the name alone.
     */
    suspend fun bytes(name: String): ByteArray = cached(name) as? ByteArray
        ?: repository.read(if (folder.isEmpty()) name else "$folder\\$name").also { keep(name, it) }

    suspend fun load(name: String): Drawable = cached(name) as? Drawable
        ?: bytes(name).let { data -> withContext(Dispatchers.Default) { decodeDrawable(data) } }.also { keep(name, it) }

    fun prefetch(name: String) {
        scope.launch { prefetchImage(name) }
    }

    fun close() = scope.cancel()
}
