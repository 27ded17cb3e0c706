/*
 * Runs a two-step mobile-money purchase or renewal. The user picks a plan, then enters identity,
 * phone and an optional promo code; the dialog creates a payment attempt, opens its URL in an
 * external app, and asks the server until it reports paid, review, failed or cancelled. All state
 * is remembered Compose state inside this one composable. verifyPayment and finishConfirmed (top-level,
 * over its state holders) and the local applyPromo and startPayment change it from coroutines, and a shared working
 * flag lets only one network action run at a time. A stored pending attempt is restored on first
 * composition and takes precedence over plan selection. Verification reruns silently when a new
 * attempt appears and on every resume.
 */
package com.torbeza.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.torbeza.vpn.auth.PaymentIdentity
import com.torbeza.vpn.net.ProPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Every URL the dialog opens passes this check first, both after creating a payment and when
 * reopening the stored one; a false result shows an error instead of launching an intent.
 */
internal fun safePaymentUrl(value: String): Boolean =
    ProPolicy.safePaymentUrl(value)

// Normalizes a Burkina Faso number to +226XXXXXXXX, or "" when it is not one.
internal fun burkinaPhone(value: String): String {
    // Non-digits, including a leading plus, are dropped before the length checks. Examples: "+226
    // 70 12 34 56" gives 22670123456 (11 digits with the 226 prefix) and becomes +22670123456; "70
    // 12 34 56" gives 8 digits and also becomes +22670123456; any other digit count, empty input
    // included, yields "", which every button treats as an invalid phone.
    val raw = value.filter { it.isDigit() }
    return when {
        raw.startsWith("226") && raw.length == 11 -> "+$raw"
        raw.length == 8 -> "+226$raw"
        else -> ""
    }
}

/**
 * onClose dismisses without a confirmed result, and onPurchaseConfirmed falls back to onClose when
 * it is null. renewal decides for the whole dialog whether the owner is the signed-in account or
 * the typed username.
 */
@Composable
fun MoneyFusionPaymentDialog(
    vm: AppViewModel,
    /** true = renouvellement connecté › le propriétaire est l'utilisateur
     * CONNECTÉ, jamais une entrée saisie. */
    renewal: Boolean,
    /** Nom et e-mail de repli pour l'identité de paiement (optionnels). */
    initialName: String = "",
    initialEmail: String = "",
    /** Called once the server reports the payment as paid, with the
     * username and the password chosen for the purchase. */
    onPurchaseConfirmed: ((String, String) -> Unit)? = null,
    /** Retry login with the current exact credentials without re-entering
     * them or requesting another payment. */
    onPurchaseLogin: ((String, String) -> Unit)? = null,
    onClose: () -> Unit,
) {
    // Captured so that startPayment and openPaymentAgain can launch ACTION_VIEW intents from
    // coroutines and click handlers.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition. Each catch
    // rethrows CancellationException so that cancellation is never shown as a payment error.
    val scope = rememberCoroutineScope()

    // Plans stay raw JSON objects; the code reads only id, name and amount_xof from them.
    val plansState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var plans by plansState
    val selectedPlanIdState = remember { mutableStateOf("") }
    var selectedPlanId by selectedPlanIdState
    // 0 is plan selection and 1 is the details form; the step matters only while no attempt is
    // pending and loading has ended.
    val stepState = remember { mutableIntStateOf(0) }
    var step by stepState
    // Recomputed on every recomposition. It is null when no plan is picked or when a reload
    // replaced the list and the old id is gone, and a null value disables Continue.
    val selectedPlan = plans.firstOrNull { it.optString("id") == selectedPlanId }
    var customerPhone by remember { mutableStateOf("") }
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val activeOwnerState = vm.activeUser.collectAsState()
    val activeOwner by activeOwnerState
    // Snapshot taken on first composition only. A later account switch changes activeOwner but not
    // owner, which is how startPayment and the paid branch detect a changed account. For purchases
    // owner is always "".
    val owner = remember { if (renewal) activeOwner else "" }
    // For renewals the identity comes from the fixed owner. For purchases it comes from the typed
    // username, trimmed and lowercased, so the name and email sent with the payment follow what is
    // typed.
    val fields = PaymentIdentity.fields(
        if (renewal) owner else username.trim().lowercase(Locale.ROOT),
        renewal,
        initialName,
        initialEmail
    )
    val name = fields.name
    val email = fields.email
    val promoCodeState = remember { mutableStateOf("") }
    var promoCode by promoCodeState
    // Any change to the quoted inputs drops the previous promotion quote.
    val promoQuoteState = remember(selectedPlanId, promoCode, customerPhone, username, password, activeOwner) {
        // Because username and password are keys as well, editing credentials after applying a
        // code forces a new quote. The pay button stays disabled while promoCode is non-blank and
        // this is null.
        mutableStateOf<JSONObject?>(null)
    }
    var promoQuote by promoQuoteState
    // Example: a plan with amount_xof 5000 and a quote with total_amount_xof 4000 shows 4000;
    // without a quote it shows 5000; with no plan it shows 0. The same value is sent as
    // expectedTotalAmountXof.
    val total = promoQuote?.optInt("total_amount_xof")
        ?: selectedPlan?.optInt("amount_xof")
        ?: 0
    // Non-null means an attempt was created or restored. The code reads its
    // merchant_transaction_id, status_token, provider_token, payment_url, amounts, promotion
    // fields and, for purchases, username.
    val pendingState = remember { mutableStateOf<JSONObject?>(null) }
    var pending by pendingState
    // Set only after the stored attempt has been read, so plan clicks and Continue cannot start a
    // new attempt before an existing one could be restored. It stays false if that read throws.
    var storageReady by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Shared busy flag: each action returns early while it is set, and most buttons are disabled
    // by it.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Once true, verifyPayment refuses to run and the dialog shows the confirmed view; nothing in
    // the dialog sets it back.
    val finishedState = remember { mutableStateOf(false) }
    var finished by finishedState
    // While true, the automatic checks on a new attempt and on resume are skipped, so a background
    // check cannot overlap the user's decision about cancelling.
    val confirmChangeOfferState = remember { mutableStateOf(false) }
    var confirmChangeOffer by confirmChangeOfferState

    fun verify(silent: Boolean = false, changeOffer: Boolean = false) = verifyPayment(
        scope, pendingState, workingState, finishedState, errorState, vm, renewal, owner, passwordState,
        activeOwnerState, stepState, selectedPlanIdState, promoQuoteState, promoCodeState, plansState,
        isRetry = changeOffer, silent = silent,
    )

    val finishConfirmed = MoneyFusionPaymentFinishConfirmed(
        renewal, onClose, { user, pass -> onPurchaseConfirmed?.invoke(user.orEmpty(), pass.orEmpty()) ?: onClose() },
        workingState, pendingState, usernameState, errorState, passwordState,
    )

    // Asks the server to price the selected plan with the promo code for this phone. Its button is
    // enabled only with a valid phone and, for purchases, credentials of valid length.
    fun applyPromo() {
        if (working) return
        // Normalized before launch, so the quote uses the same +226 form that startPayment sends.
        val normalizedPhone = burkinaPhone(customerPhone)
        working = true
        error = null
        scope.launch {
            try {
                // Clear the displayed grant before asking for the replacement.
                promoQuote = null
                // A successful quote replaces the plan price in total, and its discount and
                // reservation flag are later sent with the payment.
                val body = JSONObject()
                    .put("purchase_type", if (renewal) "renewal" else "purchase")
                    .put("plan_id", selectedPlanId)
                    .put("promo_code", promoCode)
                    .put("customer_phone", normalizedPhone)
                if (!renewal) body.put("username", username.trim().lowercase(Locale.ROOT)).put("password", password)
                promoQuote = vm.quotePromotion(body, renewal)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // A refused code leaves promoQuote null, so payment stays blocked until the code
                // is removed or a new quote succeeds.
                promoQuote = null
                error = "Promotion refusée. Vous pouvez continuer sans code ou patienter avant un nouvel essai."
            } finally {
                working = false
            }
        }
    }

    // Creates a payment attempt on the server and opens its URL. The attempt is stored and set as
    // pending before the external page opens, so the reference survives leaving the app and the
    // resume observer checks it on return.
    fun startPayment() {
        if (working) return
        val paymentPhone = burkinaPhone(customerPhone)
        // The renewal owner was fixed at first composition, so a changed signed-in account stops
        // the payment. The pay button tests the same condition, and this repeats it at click time.
        if (renewal && activeOwner != owner) {
            error = "Le compte connecté a changé. Fermez cette fenêtre avant de payer."
            return
        }
        working = true
        error = null
        scope.launch {
            try {
                // Credentials go only with purchases; renewals pass null for them, and the
                // identity fields come from the fixed owner.
                val request = JSONObject()
                    .put("purchase_type", if (renewal) "renewal" else "purchase")
                    .put("plan_id", selectedPlanId)
                    .put("expected_total_xof", total)
                    .put("customer_name", name)
                    .put("customer_email", email)
                    .put("customer_phone", paymentPhone)
                if (!renewal) request.put("username", username.trim().lowercase(Locale.ROOT)).put("password", password)
                promoQuote?.takeIf { promoCode.isNotBlank() }?.let {
                    request.put("promo_code", promoCode).put("expected_discount_xof", it.optInt("discount_xof"))
                        .put("expected_promotion_id", it.optString("promotion_id"))
                }
                val challenge = vm.initiateMoneyFusionPayment(request, renewal)
                val paymentUrl = challenge.optString("payment_url")
                // A URL that fails the check leaves pending null and stores nothing, so no attempt
                // is tracked.
                if (safePaymentUrl(paymentUrl)) {
                    // The attempt and the password are stored before pending is set and the
                    // external page opens.
                    vm.savePendingMoneyFusion(renewal, owner, challenge, password)
                    pending = challenge
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
                } else {
                    error = "Page de paiement invalide. Aucun achat n'est engagé."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // Any failure while creating the attempt lands here, before anything is stored or
                // opened.
                error = "Paiement indisponible. Aucun achat n'est engagé. Vérifiez la promotion, l'offre, le numéro puis réessayez."
            } finally {
                working = false
            }
        }
    }

    // Reuses the stored attempt's URL instead of creating a new one, so pressing it again never
    // starts a second payment.
    fun openPaymentAgain() {
        val paymentUrl = pending?.optString("payment_url").orEmpty()
        if (safePaymentUrl(paymentUrl)) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
        } else {
            error = "Lien de paiement indisponible. Créez une nouvelle attestation."
        }
    }

    // Keyed on Unit, so it runs once for each time the dialog enters composition.
    LaunchedEffect(Unit) {
        // Restore a pending attempt first; plans are loaded only when none exists.
        try {
            // owner is the first-composition snapshot, so a renewal loads the attempt of the
            // account that was signed in when the dialog opened.
            pending = vm.loadPendingMoneyFusion(renewal, owner)
            storageReady = true
            if (pending == null) {
                plans = vm.loadMoneyFusionPlans(renewal)
                selectedPlanId = ""
                // An empty list leaves step 0 with an error, and Continue stays disabled because
                // no plan can be selected.
                if (plans.isEmpty()) {
                    error = if (renewal) {
                        "Aucun forfait disponible. Vous pouvez renouveler avec un code."
                    } else {
                        "L’activation en ligne n’est pas disponible actuellement."
                    }
                }
            } else if (!renewal) {
                // Restores the purchase credentials kept with the saved attempt, so login and
                // confirmation still work after the dialog reopens.
                username = pending?.optString("username").orEmpty()
                password = pending?.optString("_purchase_password").orEmpty()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // storageReady stays false here, so plan selection and Continue stay disabled.
            error = "Impossible de charger les forfaits. Réessayez plus tard ou renouvelez avec un code."
        } finally {
            loading = false
        }
    }
    // Check silently whenever a pending attempt appears and each time the app
    // resumes, e.g. when returning from the provider page.
    LaunchedEffect(pending?.optString("merchant_transaction_id")) {
        // Keyed by the transaction id, so it runs once for each new attempt, not on every update
        // of pending. The confirmChangeOffer check keeps it from overlapping a pending
        // cancellation decision.
        if (pending != null && !confirmChangeOffer) verify(silent = true)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the long-lived observer call the latest lambda, which reads the
    // current pending, working and confirmChangeOffer instead of the values from when it was
    // registered.
    val currentOnResume by rememberUpdatedState {
        if (!confirmChangeOffer) verify(silent = true)
    }
    // Registered again when the lifecycle or the attempt changes; onDispose removes the old
    // observer so a resume never starts duplicate checks.
    DisposableEffect(lifecycleOwner.lifecycle, pending?.optString("merchant_transaction_id")) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Title, body and buttons all choose their mode in the same order: finished, then pending,
    // then (body only) loading, then step.
    AlertDialog(
        onDismissRequest = { if (!working) if (finished) finishConfirmed() else onClose() },
        title = {
            Text(
                when {
                    finished -> "Abonnement confirmé"
                    pending != null -> "Paiement en attente"
                    step == 1 -> "Vos informations"
                    renewal -> "Renouveler mon abonnement"
                    else -> "Activer mon compte"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The body order is confirmed result, waiting attempt, loading indicator, plan
                // list, then the details form.
                when {
                    finished -> {
                        Text(
                            "Le serveur Money Fusion a confirmé le règlement. Votre abonnement est actif.",
                            color = Kala.green
                        )
                        // For purchases the confirmed view shows the stored username. It then
                        // tells the user either to tap or to type the password, depending on
                        // whether a password is still held.
                        if (!renewal) {
                            Text(
                                "Identifiant : ${pending?.optString("username").orEmpty()}",
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                if (password.isNotBlank())
                                    "Appuyez pour vous connecter à votre compte."
                                else
                                    "Appuyez pour ouvrir la connexion, puis saisissez le mot de passe choisi lors de l’achat. Ne payez pas de nouveau."
                            )
                        }
                    }
                    pending != null -> {
                        Text(
                            "Référence : ${pending?.optString("merchant_transaction_id")}",
                            color = Kala.textDim,
                            fontSize = 12.sp
                        )
                        // The amount comes from the attempt itself, not from the current plan or
                        // quote, which may already have been reset.
                        Text(
                            "Total à payer : ${pending?.optInt("amount_xof")} FCFA",
                            fontWeight = FontWeight.SemiBold
                        )
                        val discount = pending?.optInt("discount_xof") ?: 0
                        if (discount > 0) {
                            Text(
                                "Promotion : ${pending?.optString("promotion_code")} · −${pending?.optInt("discount_xof")} F",
                                color = Kala.green
                            )
                        }
                        Text(
                            "Terminez le paiement chez Money Fusion. À votre retour, nous vérifierons le règlement.",
                            color = Kala.textDim,
                            fontSize = 12.sp
                        )
                        // Disabled while the change-offer prompt is open, so the payment page
                        // cannot be reopened during that decision.
                        Button(
                            onClick = { openPaymentAgain() },
                            enabled = !working && !confirmChangeOffer,
                            modifier = Modifier.fillMaxWidth(),
                            shape = Kala.cardShape,
                            colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy)
                        ) { Text("Ouvrir le paiement sécurisé") }
                        // A manual check, so an unsettled status or a failed request shows an
                        // error.
                        OutlinedButton(
                            onClick = { verify(silent = false) },
                            enabled = !working,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(if (working) "Vérification…" else "Vérifier le paiement")
                        }
                        // Only opens the confirmation prompt; the cancelling check runs from
                        // there.
                        OutlinedButton(
                            onClick = { confirmChangeOffer = true },
                            enabled = !working && !confirmChangeOffer,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Confirmer l’annulation, puis changer d’offre") }
                        // Lets a buyer try the stored username and current password without paying
                        // again; what the login does is left to the callback.
                        if (!renewal && onPurchaseLogin != null) {
                            OutlinedButton(
                                onClick = {
                                    val loginUsername = pending?.optString("username").orEmpty()
                                        .ifBlank { username.trim().lowercase(Locale.ROOT) }
                                    onPurchaseLogin.invoke(loginUsername, password)
                                },
                                enabled = !working,
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("J’ai déjà payé, me connecter") }
                            Text(
                                "Si vous avez déjà payé, vous pouvez essayer vos identifiants sans repayer. Le serveur contrôle l’activation de votre abonnement.",
                                color = Kala.textDim,
                                fontSize = 12.sp
                            )
                        }
                    }
                    loading -> {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = Kala.gold
                        )
                        Text("Chargement des forfaits…", color = Kala.textDim)
                    }
                    // Plan cards are clickable only after storage has been read and while nothing
                    // runs. Choosing one clears the error but stays on step 0.
                    step == 0 -> {
                        Text("1 / 2  ·  Votre offre", color = Kala.textDim, fontSize = 12.sp)
                        plans.forEach { plan ->
                            val selected = selectedPlanId == plan.optString("id")
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable(
                                    enabled = !working && storageReady
                                ) {
                                    selectedPlanId = plan.optString("id")
                                    error = null
                                },
                                shape = Kala.cardShape,
                                color = Kala.card,
                                border = BorderStroke(
                                    if (selected) 2.dp else 1.dp,
                                    if (selected) Kala.gold else Kala.cardBorder
                                )
                            ) {
                                Column(Modifier.padding(10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            plan.optString("name"),
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.weight(1f)
                                        )
                                        Text("${plan.optInt("amount_xof")} FCFA", color = Kala.gold)
                                    }
                                }
                            }
                        }
                        Text(
                            "Tous les montants sont affichés frais de paiement compris.",
                            color = Kala.textDim,
                            fontSize = 12.sp
                        )
                    }
                    else -> {
                        Text("2 / 2  ·  Informations de paiement", color = Kala.textDim, fontSize = 12.sp)
                        KalaCard(Modifier.fillMaxWidth(), false) {
                            Text(selectedPlan?.optString("name").orEmpty(), fontWeight = FontWeight.SemiBold)
                            // The discount comes only from a current quote, so editing any quoted
                            // input hides it.
                            val discount = promoQuote?.optInt("discount_xof") ?: 0
                            if (discount > 0) {
                                Text("Réduction : −$discount F", color = Kala.green)
                            }
                            Text("Total : $total FCFA", fontWeight = FontWeight.SemiBold)
                        }
                        // Renewals show the fixed owner read-only, and owners starting with "ac-"
                        // are shown through vm.accountLabel.
                        if (renewal) {
                            OutlinedTextField(
                                value = if (owner.startsWith("ac-")) vm.accountLabel(owner) else owner,
                                onValueChange = {},
                                readOnly = true,
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                shape = Kala.cardShape,
                                label = { Text("Compte à renouveler") }
                            )
                        } else {
                            // Raw text is kept here. Trimming and lowercasing happen where it is
                            // used for identity and login, while the button length checks use the
                            // raw length.
                            OutlinedTextField(
                                value = username,
                                onValueChange = { next ->
                                    username = next
                                },
                                singleLine = true,
                                label = { Text("Identifiant") },
                                modifier = Modifier.fillMaxWidth(),
                                shape = Kala.cardShape
                            )
                            OutlinedTextField(
                                value = password,
                                onValueChange = { next ->
                                    password = next
                                },
                                singleLine = true,
                                label = { Text("Mot de passe") },
                                visualTransformation = PasswordVisualTransformation(),
                                modifier = Modifier.fillMaxWidth(),
                                shape = Kala.cardShape
                            )
                        }
                        OutlinedTextField(
                            value = customerPhone,
                            onValueChange = {
                                customerPhone = it
                            },
                            singleLine = true,
                            label = { Text("Téléphone du payeur") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            shape = Kala.cardShape
                        )
                        Text(
                            "Requis par MoneyFusion pour ouvrir le paiement sécurisé.",
                            color = Kala.textDim,
                            fontSize = 12.sp
                        )
                        HorizontalDivider(color = Kala.cardBorder)
                        // Editing the code resets promoQuote through its remember keys and clears
                        // the error.
                        OutlinedTextField(
                            value = promoCode,
                            onValueChange = {
                                promoCode = it
                                error = null
                            },
                            enabled = !working,
                            singleLine = true,
                            label = { Text("Code promotionnel (optionnel)") },
                            modifier = Modifier.fillMaxWidth(),
                            shape = Kala.cardShape
                        )
                        // A blank code needs no quote, but a non-blank one must be verified before
                        // the pay button enables.
                        if (promoCode.isNotBlank()) {
                            if (promoQuote == null) {
                                // Uses the same phone and credential rules as the pay button, so a
                                // quote is only requested for inputs that could then be paid.
                                OutlinedButton(
                                    onClick = { applyPromo() },
                                    enabled = !working && burkinaPhone(customerPhone).isNotBlank() &&
                                        (renewal || (username.length in 3..32 && password.length >= 8)),
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = Kala.cardShape
                                ) { Text("Vérifier le code") }
                                Text(
                                    "Appliquez le code avant de payer, ou retirez-le.",
                                    color = Kala.textDim,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else {
                                Text(
                                    "Code appliqué : ${promoQuote?.optString("promotion_code")}",
                                    color = Kala.green
                                )
                            }
                            // Clearing the code also drops the quote through the remember keys, so
                            // total returns to the plan price.
                            TextButton(
                                onClick = {
                                    promoCode = ""
                                    error = null
                                },
                                enabled = !working
                            ) { Text("Retirer le code") }
                        }
                        Text(
                            "Le paiement se termine sur la page sécurisée Money Fusion.",
                            color = Kala.textDim,
                            fontSize = 12.sp
                        )
                        if (step == 1) {
                            Text(
                                "Le compte ne sera activé qu'après confirmation du paiement par le serveur.",
                                color = Kala.textDim,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // Shown under every mode, so messages from checks stay visible in the waiting and
                // confirmed views as well.
                error?.let { Text(it, color = Kala.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            when {
                // The confirm button follows the same order of modes as the body.
                finished -> {
                    TextButton(
                        onClick = { finishConfirmed() },
                        enabled = !working
                    ) { Text(if (renewal) "Terminer" else "Me connecter") }
                }
                pending != null -> {
                    // Closing keeps the stored attempt, so reopening the dialog restores it
                    // through the first effect.
                    TextButton(
                        onClick = onClose,
                        enabled = !working
                    ) { Text("Fermer sans perdre la référence") }
                }
                // Continue only moves to the form; nothing is sent to the server.
                step == 0 -> {
                    Button(
                        onClick = {
                            error = null
                            step = 1
                        },
                        enabled = storageReady && !loading && !working && selectedPlan != null,
                        shape = Kala.cardShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy)
                    ) { Text("Continuer") }
                }
                else -> {
                    // Enablement repeats startPayment's owner check and adds input rules: the
                    // phone must normalize, a non-blank code needs a quote, and purchases need a 3
                    // to 32 character username and a password of at least 8 characters.
                    Button(
                        onClick = { startPayment() },
                        enabled = storageReady && !loading && !working &&
                            (!renewal || activeOwner == owner) &&
                            plans.isNotEmpty() &&
                            selectedPlanId.isNotBlank() &&
                            burkinaPhone(customerPhone).isNotBlank() &&
                            (promoCode.isBlank() || promoQuote != null) &&
                            (
                                renewal ||
                                    (
                                        username.length in 3..32 &&
                                            password.length >= 8
                                    )
                                ),
                        shape = Kala.cardShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy)
                    ) { Text(if (working) "Ouverture…" else "Ouvrir le paiement · $total FCFA") }
                }
            }
        },
        dismissButton = {
            if (!finished && pending == null) {
                // Hidden once an attempt exists, so the only way back to plan selection is the
                // change-offer prompt.
                TextButton(
                    onClick = {
                        if (step == 1) {
                            error = null
                            step = 0
                        } else {
                            onClose()
                        }
                    },
                    enabled = !working
                ) { Text(if (step == 1) "Retour" else "Annuler") }
            }
        },
        modifier = Modifier.fillMaxWidth(0.94f),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )

    // Drawn over the main dialog only while an unfinished attempt exists; if the attempt resolves
    // meanwhile, the prompt disappears.
    if (confirmChangeOffer && pending != null && !finished) {
        // Confirming closes this prompt first, which allows the automatic checks again, then runs
        // a non-silent check with changeOffer set. Only a cancelled or failed result returns the
        // dialog to plan selection.
        AlertDialog(
            onDismissRequest = { confirmChangeOffer = false },
            title = { Text("Changer d’offre ?") },
            text = {
                Text(
                    "La tentative en cours sera annulée auprès du prestataire avant de choisir une autre offre. " +
                        "Ne continuez que si vous êtes certain de ne pas avoir payé."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = MoneyFusionPaymentConfirmAndVerify(
                        confirmChangeOfferState, scope, pendingState, workingState, finishedState, errorState, vm,
                        renewal, owner, passwordState, activeOwnerState, stepState, selectedPlanIdState,
                        promoQuoteState, promoCodeState, plansState,
                    ),
                    enabled = !working
                ) { Text("Annuler cette tentative") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmChangeOffer = false }
                ) { Text("Suspendre ma décision") }
            }
        )
    }
}

// Runs one server check of the pending attempt. silent hides the error text for an unsettled
// status or a failed request, and the automatic checks use it. changeOffer is passed through
// to the server check; only the change-offer confirmation passes true.
internal fun verifyPayment(
    scope: CoroutineScope,
    pendingState: MutableState<JSONObject?>,
    workingState: MutableState<Boolean>,
    finishedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    vm: AppViewModel,
    renewal: Boolean,
    owner: String,
    passwordState: MutableState<String>,
    activeOwnerState: State<String>,
    stepState: MutableIntState,
    selectedPlanIdState: MutableState<String>,
    promoQuoteState: MutableState<JSONObject?>,
    promoCodeState: MutableState<String>,
    plansState: MutableState<List<JSONObject>>,
    isRetry: Boolean = false,
    silent: Boolean = false,
) {
    val changeOffer = isRetry
    var pending by pendingState; var working by workingState; var finished by finishedState
    var error by errorState; val password by passwordState; val activeOwner by activeOwnerState
    var step by stepState; var selectedPlanId by selectedPlanIdState; var promoQuote by promoQuoteState
    var promoCode by promoCodeState; var plans by plansState
    // Taking pending into a local keeps the coroutine on this attempt even if the state is
    // replaced while the request runs.
    val pendingNow = pending ?: return
    // working stops overlapping checks from the effect, the resume observer and the buttons;
    // finished stops all checks after a paid result.
    if (working || finished) return
    working = true
    error = null
    scope.launch {
        try {
            val verified = vm.checkMoneyFusionPayment(
                pendingNow.optString("merchant_transaction_id"),
                pendingNow.optString("status_token"),
                pendingNow.optString("provider_token"),
                changeOffer
            )
            // The statuses handled are paid, review, failed and cancelled; any other value is
            // treated as still unsettled.
            when (verified.optString("status")) {
                "paid" -> {
                    // For purchases the attempt is saved again, marked confirmed_paid and with
                    // the password, instead of being cleared. The credentials therefore stay
                    // available for the login step.
                    if (!renewal) {
                        pendingNow.put("confirmed_paid", true)
                        vm.savePendingMoneyFusion(false, owner, pendingNow, password)
                    }
                    // Set before the renewal calls, so if they throw, the catch below still
                    // shows the confirmed message, because its branch checks finished.
                    finished = true
                    if (renewal) {
                        // Only finish the renewal while the same account is still signed in.
                        if (activeOwner == owner) vm.finishMoneyFusionRenewal()
                        // Renewal attempts are cleared even when the account changed and
                        // finishMoneyFusionRenewal was not called here.
                        vm.clearPendingMoneyFusion(renewal, owner)
                    }
                }
                "review" -> {
                    // The pending attempt is kept, so the reference stays on screen and the
                    // user can check again.
                    error = "Paiement à vérifier. Contactez le support avec la référence. Ne payez pas de nouveau."
                }
                "failed", "cancelled" -> {
                    // Resets the whole flow to plan selection: it clears storage, drops the
                    // attempt, plan, code and quote, and reloads plans. Setting pending to
                    // null also removes the waiting view.
                    vm.clearPendingMoneyFusion(renewal, owner)
                    pending = null
                    step = 0
                    selectedPlanId = ""
                    promoQuote = null
                    promoCode = ""
                    // If this reload throws, control goes to the catch below after pending has
                    // already been reset.
                    plans = vm.loadMoneyFusionPlans(renewal)
                    // A cancelled attempt may still hold its old promotion.
                    error = if (
                        verified.optString("status") == "cancelled" &&
                        (verified.optBoolean("promotion_reservation_held") ||
                            pendingNow.optInt("discount_xof") > 0)
                    ) {
                        "Tentative abandonnée. Choisissez une offre. " +
                            "L'ancienne promotion peut rester réservée jusqu'à " +
                            "la confirmation définitive du prestataire."
                    } else {
                        "Le paiement n'a pas abouti. Vous pouvez choisir une offre."
                    }
                }
                else -> {
                    // For an unsettled status the automatic checks stay quiet, while a manual
                    // or change-offer check explains why nothing changed; the attempt stays
                    // pending either way.
                    if (!silent) {
                        error = if (changeOffer) {
                            "L'annulation n'a pas pu être confirmée. Ne payez pas une autre offre tant que le prestataire n'a pas confirmé l'état de cette tentative. Contactez le support si nécessaire."
                        } else {
                            "Paiement non confirmé. Réessayez après le règlement."
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so a cancelled scope ends the coroutine normally instead of being
            // reported as an unreachable server.
            throw error
        } catch (_: Throwable) {
            // Other failures are shown for manual checks. They are also shown for silent ones
            // once finished is set, so a confirmed payment still gets a login hint.
            if (!silent || finished) {
                error = if (finished) {
                    "Paiement confirmé. Connectez-vous avec vos identifiants."
                } else {
                    "Vérification temporairement impossible."
                }
            }
        } finally {
            // Always cleared, so the buttons enable again after success, failure or an
            // exception.
            working = false
        }
    }
}

// Called from the confirmed view's button and when that view is dismissed. Renewals only
// close; purchases hand the username and the chosen password to onPurchaseConfirmed.
internal fun finishConfirmed(
    renewal: Boolean,
    onClose: () -> Unit,
    onPurchaseConfirmed: (String?, String?) -> Unit,
    workingState: MutableState<Boolean>,
    pendingState: MutableState<JSONObject?>,
    usernameState: MutableState<String>,
    errorState: MutableState<String?>,
    passwordState: MutableState<String>,
) {
    val working by workingState; val pending by pendingState; val username by usernameState
    var error by errorState; val password by passwordState
    if (working) return
    if (renewal) {
        onClose()
        return
    }
    // The username stored in the attempt wins, and the typed one, normalized like the identity
    // fields, is only a fallback. Example: stored "" and typed " Alice " gives "alice".
    val actualUsername = pending?.optString("username").orEmpty()
        .ifBlank { username.trim().lowercase(Locale.ROOT) }
    // With no username at all the dialog stays open with guidance instead of calling the
    // callback with an empty name.
    if (actualUsername.isBlank()) {
        error = "Paiement confirmé. Retrouvez votre identifiant initial et connectez-vous sans repayer."
        return
    }
    // With no callback the dialog simply closes.
    onPurchaseConfirmed(actualUsername, password)
}
