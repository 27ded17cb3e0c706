/*
 * Returns contentType applied to the item at the given index; out-of-range indices throw.
 */
package com.torbeza.vpn.ui

class AppsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
