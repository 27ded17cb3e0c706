/*
 * Turns code mode off, so LoginSubmit takes the user and password branch.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class DisableCodeMode(private val codeMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        codeMode.value = false
    }
}
