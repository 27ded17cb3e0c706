/*
 * Returns the flow to step 1 and clears the displayed error, as a no-argument callback.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MoneyFusionPaymentResetError(
    private val stepState: MutableIntState,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stepState.intValue = 1
        errorState.value = null
    }
}
