/*
 * Confirm handler for the reset dialog: it clears the usage counters, then closes the dialog by
 * setting confirm to false.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.service.UsageStore

/** Remise à zéro des compteurs et fermeture de la confirmation. */
internal class ResetUsageAction(
    private val usage: UsageStore,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        usage.reset()
        confirm.value = false
    }
}
