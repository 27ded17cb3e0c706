/*
 * Returns the second string of a pair, ignoring the first.
 */
package com.torbeza.vpn.ui

internal object AppsPairSecond : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>) = it.second
}
