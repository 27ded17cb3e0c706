/*
 * Closes the change-offer confirmation with no other effect, as a no-argument callback.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class MoneyFusionPaymentResetConfirm(
    private val confirmChangeOfferState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmChangeOfferState.value = false
    }
}
