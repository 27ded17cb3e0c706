/*
 * Click handler that calls the navigation callback with index 0.
 */
package com.torbeza.vpn.ui

private class NavigateToIndex0(private val go: (Int) -> Unit) : () -> Unit {
    override fun invoke() = go(0)
}
