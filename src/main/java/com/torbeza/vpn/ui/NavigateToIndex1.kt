/*
 * Click handler that calls the navigation callback with index 1.
 */
package com.torbeza.vpn.ui

private class NavigateToIndex1(private val go: (Int) -> Unit) : () -> Unit {
    override fun invoke() = go(1)
}
