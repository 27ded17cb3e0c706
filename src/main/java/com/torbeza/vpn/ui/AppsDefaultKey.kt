/*
 * Maps every argument, including null, to null.
 */
package com.torbeza.vpn.ui

object AppsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(contentKey: Any?): Nothing? = null
}
