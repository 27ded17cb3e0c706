/*
 * Zero-argument callback that always opens tab index 0 through go.
 */
package com.torbeza.vpn.ui

internal class GoTab0(private val go: (Int) -> Unit) : () -> Unit { override fun invoke() = go(0) }
