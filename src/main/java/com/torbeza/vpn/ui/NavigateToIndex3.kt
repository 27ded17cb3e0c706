/*
 * Click handler that calls the navigation callback with index 3.
 */
package com.torbeza.vpn.ui

private class NavigateToIndex3(private val go: (Int) -> Unit) : () -> Unit {
    override fun invoke() = go(3)
}
