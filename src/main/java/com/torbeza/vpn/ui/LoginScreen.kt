/*
 * Renders the sign-in screen, where the user either activates an access code or signs in with a
 * username and password, and can also open the payment dialog or enter local mode. Form fields
 * live in remembered Compose state seeded from vm.rememberedUser. The busy and message flows from
 * the view model decide whether the button is enabled, whether it shows a spinner, and what error
 * text appears. Submitting calls vm.loginWithCode or vm.login depending on the mode, and
 * credentials returned by the payment dialog refill the form before a follow-up view-model call.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.dp
import com.torbeza.vpn.R

@Composable
fun LoginScreen(vm: AppViewModel) {
    // remember reads vm.rememberedUser only on first composition, so later changes to it do not
    // reset a field the user has already edited.
    var user by remember { mutableStateOf(vm.rememberedUser) }
    var pass by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The starting mode depends on the remembered user: with none, the screen opens in code mode,
    // and with "alice" it opens on the credentials form.
    var codeMode by remember { mutableStateOf(vm.rememberedUser.isBlank()) }
    var showPassword by remember { mutableStateOf(false) }
    // The checkbox starts ticked whenever a remembered user exists, so signing in again keeps that
    // user remembered unless it is unticked.
    var rememberMe by remember { mutableStateOf(vm.rememberedUser.isNotEmpty()) }
    // This notice is local to the screen and shows only while vm.message is null.
    var infoMessage by remember { mutableStateOf<String?>(null) }
    // Controls whether the payment dialog at the bottom of this function is composed at all.
    var showMoneyFusion by remember { mutableStateOf(false) }

    // Collecting both flows as state makes the button, spinner and error text recompose whenever
    // the view model updates them.
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()

    // The Unit key runs this once when the screen enters composition, not on every recomposition,
    // so the dialog auto-opens at most once per visit.
    LaunchedEffect(Unit) {
        if (vm.shouldAutoResumePurchase()) {
            showMoneyFusion = true
        }
    }

    val scrollState = rememberScrollState()
    val config = LocalConfiguration.current
    // Compact width selects the smaller outer padding and the shorter chip label.
    val compact = KalaLayout.width(config.screenWidthDp) == KalaLayout.Width.COMPACT

    // Because verticalScroll comes before padding, the padding and status-bar inset scroll along
    // with the content while the background stays full size.
    Column(
        Modifier
            .fillMaxSize()
            .background(Kala.bg)
            .verticalScroll(scrollState)
            .padding(if (compact) 12.dp else 24.dp)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Image(
            painter = painterResource(R.drawable.kala_logo),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            Text(
                "KalaVPN Pro",
                style = MaterialTheme.typography.headlineLarge,
                color = Kala.ink,
            )

        }
        Text(
            "Connexion sécurisée\npour un internet sans limites",
            color = Kala.textDim,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))

        // Mode code / identifiants
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both chips derive selection from the single codeMode flag, so exactly one is ever
            // selected.
            FilterChip(
                selected = codeMode, onClick = { codeMode = true },
                label = { Text(if (compact) "Par code" else "Activer par code", maxLines = 2) }, modifier = Modifier.weight(1f),
                shape = Kala.smallShape,
            )
            FilterChip(
                selected = !codeMode, onClick = { codeMode = false },
                label = { Text("Identifiants", maxLines = 2) }, modifier = Modifier.weight(1f),
                shape = Kala.smallShape,
            )
        }

        if (codeMode) {
            // Every edit is uppercased before being stored, so typing "ab12" keeps "AB12" and
            // vm.loginWithCode always receives uppercase text.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase() },
                placeholder = { },
                leadingIcon = { },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                shape = Kala.cardShape,
            )
        } else {
            // Switching modes hides fields without clearing them, so code, user and pass survive a
            // switch back.
            OutlinedTextField(
                value = user, onValueChange = { user = it },
                placeholder = { },
                leadingIcon = { },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                shape = Kala.cardShape,
            )
            Spacer(Modifier.height(8.dp))
            // The password is masked unless showPassword is set by the trailing Afficher/Masquer
            // button.
            OutlinedTextField(
                value = pass, onValueChange = { pass = it },
                placeholder = { },
                leadingIcon = { },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (showPassword) VisualTransformation.None
                else PasswordVisualTransformation(),
                shape = Kala.cardShape,
                trailingIcon = {
                    TextButton(onClick = { showPassword = !showPassword }) {
                        Text(if (showPassword) "Masquer" else "Afficher", fontSize = 12.sp)
                    }
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                Text(
                    "Se souvenir de moi",
                    color = Kala.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // This button only sets the local notice and makes no view-model call.
                TextButton(onClick = {
                    infoMessage = "Contactez votre revendeur pour réinitialiser votre mot de passe."
                }) {
                    Text("Mot de passe oublié ?", fontSize = 12.sp)
                }
            }
        }

        // A view-model message takes precedence over the local notice, and only that view-model
        // message is drawn in red.
        val msg = message ?: infoMessage
        if (msg != null) {
            Text(
                msg,
                color = if (message != null) Kala.red else Kala.textDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        // The if-expression is the whole right operand of &&. Code mode needs a non-blank code,
        // while credentials mode needs a non-blank user and a non-empty password. For example,
        // user "bob" with password " " enables the button.
        val enabled = !busy && if (codeMode) code.isNotBlank() else user.isNotBlank() && pass.isNotEmpty()
        // Clearing the local notice first means that once vm.message goes back to null, no stale
        // notice reappears. rememberMe is passed only on the credentials path.
        Button(
            onClick = {
                infoMessage = null
                if (codeMode) vm.loginWithCode(code) else vm.login(user, pass, rememberMe)
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled,
            shape = Kala.cardShape,
            colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy),
        ) {
            // While busy, the spinner replaces the label; the button is already disabled by the
            // enabled flag.
            if (busy) CircularProgressIndicator(
                Modifier.size(22.dp), color = Kala.navy, strokeWidth = 2.dp
            ) else Text(
                if (codeMode) "Activer mon code" else "Se connecter",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            "Vous n’avez pas de code ?",
            color = Kala.textDim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        // Opens the same payment dialog that the auto-resume check can open.
        OutlinedButton(
            onClick = { showMoneyFusion = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = Kala.cardShape,
            border = BorderStroke(1.dp, Kala.gold),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Kala.gold),
        ) { Text("Acheter un abonnement") }
        Spacer(Modifier.height(8.dp))
        // Enters local mode without checking any form field.
        OutlinedButton(
            onClick = { vm.enterLocalMode() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = Kala.cardShape,
        ) { Text("Utiliser sans compte") }
        Spacer(Modifier.height(8.dp))
    }

    if (showMoneyFusion) {
        // The dialog sits outside the scrolling Column and cannot be cancelled by the user. Each
        // credentials callback first calls vm.suppressAutomaticPurchaseResume, then fills the
        // form, switches to credentials mode with rememberMe ticked, sets a notice, and closes the
        // dialog.
        MoneyFusionPaymentDialog(
            vm = vm,
            renewal = false,
            onPurchaseConfirmed = { paidUser, paidPassword ->
                vm.suppressAutomaticPurchaseResume()
                user = paidUser
                pass = paidPassword
                codeMode = false
                rememberMe = true
                infoMessage = "Paiement confirmé. Connectez-vous à votre compte sans repayer."
                showMoneyFusion = false
                if (paidPassword.isNotBlank()) {
                    // Purchase completion runs only for a non-blank password; otherwise the user
                    // is left with the prefilled form and the notice.
                    vm.completeMoneyFusionPurchase(paidUser, paidPassword)
                }
            },
            onPurchaseLogin = { paidUser, paidPassword ->
                vm.suppressAutomaticPurchaseResume()
                user = paidUser
                pass = paidPassword
                codeMode = false
                rememberMe = true
                infoMessage = "Connectez-vous avec vos identifiants. L’activation dépend de la confirmation serveur. Ne payez pas de nouveau."
                showMoneyFusion = false
                if (paidPassword.isNotBlank()) {
                    // Unlike the activated path, saved credentials trigger a direct vm.login with
                    // remember set to true, again only when the password is not blank.
                    vm.login(paidUser, paidPassword, true)
                }
            },
            onClose = { showMoneyFusion = false },
        )
    }
}
