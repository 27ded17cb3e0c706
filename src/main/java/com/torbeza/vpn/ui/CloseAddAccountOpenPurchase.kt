/*
 * Swaps one dialog for another in a single call: it clears the add-account flag, then sets the
 * purchase-dialog flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class CloseAddAccountOpenPurchase(private val addAccount: MutableState<Boolean>, private val purchaseDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addAccount.value = false
        purchaseDialog.value = true
    }
}
