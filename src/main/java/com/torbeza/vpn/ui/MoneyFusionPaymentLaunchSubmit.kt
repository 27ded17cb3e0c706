/*
 * Starts a payment submission from a button press. It marks the form busy, clears the previous
 * error, normalizes the phone number with burkinaPhone and launches MoneyFusionPaymentSubmit in
 * the given scope. The submit block resets workingState itself when it ends, which clears the busy
 * flag set here.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MoneyFusionPaymentLaunchSubmit(
    private val scope: CoroutineScope,
    private val workingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val customerPhoneState: MutableState<String>,
    private val renewal: Boolean,
    private val selectedTotal: Int,
    private val customerName: String,
    private val customerEmail: String,
    private val owner: String,
    private val vm: AppViewModel,
    private val selectedPlanIdState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val promoCodeState: MutableState<String>,
    private val promoQuoteState: MutableState<JSONObject?>,
    private val activeOwnerState: State<String>,
    private val pendingState: MutableState<JSONObject?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // These are set synchronously before launching, so the busy state and the cleared error
        // show at once, before the coroutine runs.
        workingState.value = true; errorState.value = null
        val phone = burkinaPhone(customerPhoneState.value)
        scope.launch(block = MoneyFusionPaymentSubmit(renewal, selectedTotal, customerName, customerEmail, phone, owner, vm, selectedPlanIdState, usernameState, passwordState, promoCodeState, promoQuoteState, activeOwnerState, pendingState, context, errorState, workingState))
    }
}
