/*
 * Builds a MoneyFusion payment request from the form state, sends it through the view model and
 * opens the payment page it returns. Input checks run before any network call. The provider's
 * answer is stored as the pending payment and persisted before its amount is compared with the
 * total the user saw. Any failure ends in errorState, and workingState is cleared whenever the
 * block ends.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class MoneyFusionPaymentSubmit(
    private val renewal: Boolean,
    private val selectedTotal: Int,
    private val customerName: String,
    private val customerEmail: String,
    private val phone: String,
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
    private val errorState: MutableState<String?>,
    private val workingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val request = JSONObject()
                .put("purchase_type", if (renewal) "renewal" else "purchase")
                .put("plan_id", selectedPlanIdState.value)
                .put("expected_total_xof", selectedTotal)
                .put("customer_name", customerName.trim())
                .put("customer_email", customerEmail.trim())
                .put("customer_phone", phone)
            // Account credentials are sent only for new purchases. The username is trimmed and
            // lowercased, while the password is sent exactly as typed.
            if (!renewal) {
                request.put("username", usernameState.value.trim().lowercase())
                request.put("password", passwordState.value)
            }
            if (promoCodeState.value.isNotBlank()) {
                // A typed promo code with no quote stops here, before any request, so a code is
                // only sent together with the discount and promotion id it was quoted with.
                val promo = promoQuoteState.value ?: throw IllegalArgumentException("Appliquez le code promotionnel.")
                request.put("promo_code", promoCodeState.value)
                    .put("expected_discount_xof", promo.optInt("discount_xof"))
                    .put("expected_promotion_id", promo.optString("promotion_id"))
            }
            // A renewal is refused when the active account is no longer the owner this submit was
            // created for.
            if (renewal && activeOwnerState.value != owner) {
                throw IllegalStateException("Le compte actif a changé. Rouvrez le dialogue.")
            }
            val data = vm.initiateMoneyFusionPayment(request, renewal)
            data.put("expected_total_xof", selectedTotal)
            pendingState.value = data
            vm.savePendingMoneyFusion(renewal, owner, data, if (renewal) null else passwordState.value)
            // The provider must charge exactly the total shown to the user.
            val amount = data.optInt("amount_xof")
            // optInt gives 0 when amount_xof is missing, so that case fails too. For example, a
            // total of 5000 with an amount of 4500 throws, even though the pending data is already
            // saved.
            if (amount != selectedTotal) {
                throw IllegalStateException("Montant différent du total annoncé. Ne payez pas ; contactez le support.")
            }
            val url = data.optString("payment_url")
            if (safePaymentUrl(url)) {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    .onFailure { errorState.value = "Paiement créé, mais impossible d'ouvrir la page. Appuyez sur « Ouvrir la page de paiement »." }
            } else errorState.value = "Le prestataire n'a pas fourni de page de paiement valide."
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops. Every other error also drops
            // the promo quote, so it must be applied again.
            if (e is CancellationException) throw e
            promoQuoteState.value = null
            errorState.value = e.message ?: "Impossible d'initialiser le paiement."
        } finally {
            workingState.value = false
        }
    }
}
