/*
 * Click handler that asks the view model to quote a promotion for a purchase or a renewal, checks
 * the reply and stores it in promoQuote. The request body is built at once from the current field
 * values, and only the network call runs in scope. Throughout the request, working is true, and
 * any failure ends up as a message in error.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class SubmitPromoAction(
  private val renewal: Boolean,
  private val scope: CoroutineScope,
  private val working: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val selectedPlanId: MutableState<String>,
  private val promoCode: MutableState<String>,
  private val customerPhone: MutableState<String>,
  private val username: MutableState<String>,
  private val password: MutableState<String>,
  private val owner: String,
  private val vm: AppViewModel,
  private val activeOwner: State<String>,
  private val promoQuote: MutableState<JSONObject?>
) : () -> Unit {
  override fun invoke() {
    // This is set before the launch so the busy state shows at once; only the finally block clears
    // it.
    working.value = true
    error.value = null
    val body = JSONObject()
      .put("purchase_type", if (renewal) "renewal" else "purchase")
      .put("plan_id", selectedPlanId.value)
      .put("promo_code", promoCode.value)
      .put("customer_phone", burkinaPhone(customerPhone.value))
    // Renewals send no credentials. A new account sends a trimmed, lower-cased username, so " Ali
    // " becomes "ali".
    if (!renewal) {
      body.put("username", username.value.trim().lowercase())
        .put("password", password.value)
    }
    scope.launch {
      try {
        // Stops if the active account is no longer owner, so a renewal quote is never applied to
        // another account.
        if (renewal && activeOwner.value != owner) error("Compte actif modifié.")
        val quote = vm.quotePromotion(body, renewal)
        // A quote is accepted only with a positive discount, a total of at least 200 and a
        // promotion id; otherwise promoQuote keeps its old value.
        if (quote.optInt("discount_xof") <= 0 || quote.optInt("total_amount_xof") < 200 ||
          quote.optString("promotion_id").isBlank()
        ) error("Réponse tarifaire invalide.")
        promoQuote.value = quote
      } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine ends normally; other failures, including the
        // error(...) checks above, show their message.
        if (e is CancellationException) throw e
        error.value = e.message ?: "Code indisponible."
      } finally {
        working.value = false
      }
    }
  }
}
