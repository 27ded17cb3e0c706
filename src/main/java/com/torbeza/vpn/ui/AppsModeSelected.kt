/*
 * Sets the shared mode state to the index this instance was built with.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState

internal class AppsModeSelected(private val index: Int, private val mode: MutableIntState) : () -> Unit {
    override fun invoke() {
        mode.intValue = index
    }
}
