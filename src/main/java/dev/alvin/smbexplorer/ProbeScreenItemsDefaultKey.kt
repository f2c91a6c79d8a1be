/*
 * Key function that gives no key: returns null for any item, ignoring it.
 */
package dev.alvin.smbexplorer

object ProbeScreenItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
