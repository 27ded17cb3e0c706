/*
 * Dismisses the renew dialog without redeeming, and leaves the code state as typed.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class CloseRenewDialog(private val renewDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        renewDialog.value = false
    }
}
