/*
 * Dismisses the change-offer confirmation and then retries payment verification, as a no-argument
 * callback that can be handed to a button or dialog. It holds the shared Compose states and the
 * view model, and forwards the same pending payment, working, error, plan and promo state to
 * verifyPayment on each call.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MoneyFusionPaymentConfirmAndVerify(
    private val confirmChangeOfferState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pendingState: MutableState<JSONObject?>,
    private val workingState: MutableState<Boolean>,
    private val finishedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val vm: AppViewModel,
    private val renewal: Boolean,
    private val owner: String,
    private val passwordState: MutableState<String>,
    private val activeOwnerState: State<String>,
    private val stepState: MutableIntState,
    private val selectedPlanIdState: MutableState<String>,
    private val promoQuoteState: MutableState<JSONObject?>,
    private val promoCodeState: MutableState<String>,
    private val plansState: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        // The confirmation is closed before the retry starts, and isRetry = true marks this call
        // as a repeat of an earlier verification.
        confirmChangeOfferState.value = false
        verifyPayment(scope, pendingState, workingState, finishedState, errorState, vm, renewal, owner, passwordState, activeOwnerState, stepState, selectedPlanIdState, promoQuoteState, promoCodeState, plansState, isRetry = true)
    }
}
