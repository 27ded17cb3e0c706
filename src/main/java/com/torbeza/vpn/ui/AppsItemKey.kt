/*
 * Returns key applied to the item at the given index; out-of-range indices throw.
 */
package com.torbeza.vpn.ui

class AppsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
