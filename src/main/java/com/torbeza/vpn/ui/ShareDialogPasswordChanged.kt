/*
 * Text-field callback that stores each edited password string, unchanged and untrimmed, in the
 * share dialog's password state holder.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogPasswordChanged(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setShareDialogPassword(password, it)
    }
}
