/*
 * Supplies a key function that returns null for every item.
 */
package dev.alvin.smbexplorer

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
