/*
 * Closes the renew dialog, then sends the current code to the view model for redemption.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class RedeemRenewal(private val vm: AppViewModel, private val renewDialog: MutableState<Boolean>, private val code: MutableState<String>) : () -> Unit {
    override fun invoke() {
        renewDialog.value = false
        // The code is read when invoked, not when built, so the latest typed text is sent.
        vm.redeemRenewalCode(code.value)
    }
}
