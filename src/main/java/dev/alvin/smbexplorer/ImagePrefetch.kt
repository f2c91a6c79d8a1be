/*
 * Calls bytes for GIF or WebP names and load otherwise, discarding results and exceptions.
 */
package dev.alvin.smbexplorer

internal suspend fun ImageLoader.prefetchImage(name: String) {
    runCatching {
        if (name.endsWith(".gif", ignoreCase = true) || name.endsWith(".webp", ignoreCase = true)) {
            bytes(name)
        } else {
            load(name)
        }
    }
}
