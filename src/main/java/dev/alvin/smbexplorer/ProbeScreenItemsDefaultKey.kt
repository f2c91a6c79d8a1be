package dev.alvin.smbexplorer

import kotlin.jvm.functions.Function1

object ProbeScreenItemsDefaultKey : Function1<Any?, Void?> {
    /**
     * Always returns null. Void? admits no other value.
     */
    override fun invoke(item: Any?): Void? = null
}
