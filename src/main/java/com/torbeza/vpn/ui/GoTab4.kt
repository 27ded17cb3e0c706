/*
 * Zero-argument callback that always opens tab index 4 through go.
 */
package com.torbeza.vpn.ui

internal class GoTab4(private val go: (Int) -> Unit) : () -> Unit { override fun invoke() = go(4) }
