/*
 * Zero-argument callback that always opens tab index 1 through go.
 */
package com.torbeza.vpn.ui

internal class GoTab1(private val go: (Int) -> Unit) : () -> Unit { override fun invoke() = go(1) }
