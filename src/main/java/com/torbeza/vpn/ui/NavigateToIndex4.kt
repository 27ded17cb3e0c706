/*
 * Click handler that calls the navigation callback with index 4.
 */
package com.torbeza.vpn.ui

private class NavigateToIndex4(private val go: (Int) -> Unit) : () -> Unit {
    override fun invoke() = go(4)
}
