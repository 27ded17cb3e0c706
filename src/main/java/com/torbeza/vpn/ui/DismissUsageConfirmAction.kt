/*
 * Cancel handler for the reset dialog; it only closes the confirmation and leaves the usage
 * counters untouched.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

/** Annulation de la confirmation de remise à zéro. */
internal class DismissUsageConfirmAction(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}
