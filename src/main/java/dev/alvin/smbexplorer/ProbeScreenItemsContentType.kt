/*
 * Adapts a per-item content-type function into a lookup by index into items.
 */
package dev.alvin.smbexplorer

class ProbeScreenItemsContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
