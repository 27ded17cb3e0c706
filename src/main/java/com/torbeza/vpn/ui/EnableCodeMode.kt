/*
 * Turns code mode on by setting the shared code-mode Compose flag to true.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class EnableCodeMode(private val codeMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        codeMode.value = true
    }
}
