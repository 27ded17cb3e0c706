/*
 * Wraps finishConfirmed as a no-argument callback. It captures the renewal flag, the close and
 * purchase-confirmed handlers, and the shared working, pending, username, error and password
 * states, so the call receives them unchanged.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MoneyFusionPaymentFinishConfirmed(
    private val renewal: Boolean,
    private val onClose: () -> Unit,
    private val onPurchaseConfirmed: (String?, String?) -> Unit,
    private val workingState: MutableState<Boolean>,
    private val pendingState: MutableState<JSONObject?>,
    private val usernameState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val passwordState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        finishConfirmed(renewal, onClose, onPurchaseConfirmed, workingState, pendingState, usernameState, errorState, passwordState)
    }
}
