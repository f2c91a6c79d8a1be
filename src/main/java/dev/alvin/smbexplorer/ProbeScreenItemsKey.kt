/*
 * Adapts a per-item key function into a lookup by index; the index must lie within items.
 */
package dev.alvin.smbexplorer

class ProbeScreenItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
