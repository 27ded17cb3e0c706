/*
 * Turns code mode on by setting the shared code-mode Compose flag to true.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class EnableCodeMode(private val codeModeDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        codeModeDelegate.value = true
    }
}
