/*
 * Checks the pure listing rules (sort comparators, type filters and path normalization) on four
 * fixed entries.
 */
package dev.alvin.smbexplorer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private val text = RemoteEntry("b.txt", directory = false, size = 10, modifiedAt = 3)
    private val png = RemoteEntry("A.png", directory = false, size = 30, modifiedAt = 1)
    private val jpg = RemoteEntry("c.jpg", directory = false, size = 20, modifiedAt = 2)
    private val folder = RemoteEntry("d", directory = true, size = 0, modifiedAt = 4)
    private val entries = listOf(text, png, jpg, folder)

    private fun sorted(mode: SortMode) = entries.sortedWith(comparator(mode)).map { it.name }

    @Test
    fun sortModesOrderByNameTimeSizeAndType() {
        // Name order ignores case, so A.png comes before b.txt.
        assertEquals(listOf("A.png", "b.txt", "c.jpg", "d"), sorted(SortMode.NameAsc))
        // Newest sorts first by modifiedAt: 4, 3, 2, 1.
        assertEquals(listOf("d", "b.txt", "c.jpg", "A.png"), sorted(SortMode.Newest))
        // Largest sorts first by size: 30, 20, 10, then the folder's 0.
        assertEquals(listOf("A.png", "c.jpg", "b.txt", "d"), sorted(SortMode.Largest))
        // Folders come first, then files by extension: jpg, png, txt.
        assertEquals(listOf("d", "c.jpg", "A.png", "b.txt"), sorted(SortMode.FileType))
    }

    @Test
    fun filtersSplitFoldersImagesAndOtherFiles() {
        assertEquals(listOf(folder), entries.filter { FileFilter.Folders.matches(it) })
        assertEquals(listOf(png, jpg), entries.filter { FileFilter.Images.matches(it) })
        assertEquals(listOf(text), entries.filter { FileFilter.Other.matches(it) })
    }

    @Test
    fun sharePathsUseBackslashesAndRejectParentSegments() {
        assertEquals("a\\b", normalize("/a/./b/"))
        // Leading and trailing slashes and "." segments are dropped, but a parent segment throws.
        assertThrows(IllegalArgumentException::class.java) { normalize("a/../b") }
    }
}
