/*
 * The Account page. AccountScreen shows the signed-in account (status, expiry, devices, usage),
 * sync, renewal by code or by payment, the remembered accounts with switch/remove/add, support
 * contacts, the admin portal and sign-out. NoAccountScreen stands in local mode, leading to sign-in.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * State from the model is collected as Compose state; the dialog flags below are held with
 * remember, which keeps them across recompositions but not across a configuration change.
 */
@Composable
fun AccountScreen(model: AppViewModel) {
    val ctx = LocalContext.current
    val account by model.account.collectAsState()
    val activeUser by model.activeUser.collectAsState()
    val accounts by model.accountsList.collectAsState()
    val admins by model.adminAccounts.collectAsState()
    val adminScope by model.adminScope.collectAsState()
    val syncStatus by model.syncStatus.collectAsState()
    val busy by model.busy.collectAsState()
    val message by model.message.collectAsState()
    val notice by model.notice.collectAsState()
    val renewDialog = remember { mutableStateOf(false) }
    val renewCode = remember { mutableStateOf("") }
    val purchaseDialog = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val addAccount = remember { mutableStateOf(false) }
    // Handed to AddNewAccount together with addAccount, and read as the prefill when the
    // add-account dialog is shown.
    val addPrefillUser = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Compte", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        KalaCard(Modifier.fillMaxWidth(), highlight = true) {
            // Copied into a local val, because a delegated property cannot be smart-cast after the
            // null check.
            val a = account
            // With no account loaded, the header shows the label of the active user.
            Text(a?.displayName ?: model.accountLabel(activeUser), fontWeight = FontWeight.SemiBold)
            if (a != null) {
                Text("Statut : ${a.status}", color = Kala.textDim)
                Text("Expiration : ${fmtDate(a.expiresAt)}", color = Kala.textDim)
                Text("Appareils : ${a.devices.size} / ${a.maxDevices}", color = Kala.textDim)
                // The quota is appended only when quotaMb is not null; for example, 120 used
                // against 500 reads "120 Mo / 500 Mo".
                Text("Consommation : ${a.usedMb} Mo" + (a.quotaMb?.let { " / $it Mo" } ?: ""), color = Kala.textDim)
            }
        }
        notice?.let { Text(it, color = Kala.green, fontSize = 13.sp) }
        message?.let { Text(it, color = Kala.red, fontSize = 13.sp) }
        syncStatus?.let { Text(it, color = Kala.textDim, fontSize = 13.sp) }
        // Disabled while the model reports busy, so a second sync cannot be started meanwhile.
        Button(
            onClick = { model.syncClient() }, enabled = !busy, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy),
        ) { Text("Synchroniser") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { renewDialog.value = true }) { Text("Code de renouvellement") }
            OutlinedButton(onClick = { purchaseDialog.value = true }) { Text("Renouveler") }
        }

        Text("Comptes", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        // The active account gets a check mark and no "Ouvrir" button; every row, the active one
        // included, offers "Retirer".
        accounts.forEach { name ->
            Row {
                Text(model.accountLabel(name) + if (name == activeUser) " ✓" else "", Modifier.weight(1f).padding(top = 12.dp))
                if (name != activeUser) TextButton(onClick = SwitchAccount(model, name)) { Text("Ouvrir") }
                TextButton(onClick = RemoveAccount(model, name)) { Text("Retirer", color = Kala.red) }
            }
        }
        OutlinedButton(onClick = AddNewAccount(addPrefillUser, addAccount)) { Text("Ajouter un compte") }

        Text("Assistance", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        // The support buttons appear only once an account is loaded.
        account?.let { a ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = ContactEmail(ctx, a)) { Text("E-mail") }
                // A blank or null whatsapp field selects ContactWhatsAppNumber; otherwise
                // ContactWhatsApp is used.
                OutlinedButton(onClick = if (a.whatsapp.isNullOrBlank()) ContactWhatsAppNumber(ctx, a) else ContactWhatsApp(ctx, a)) { Text("WhatsApp") }
            }
        }
        // The administration section appears only when adminScope is exactly "admin".
        if (adminScope == "admin") {
            OutlinedButton(onClick = { openProAdministration(ctx) }) { Text("Administration") }
            admins.forEach { id -> TextButton(onClick = RemoveAdmin(model, id)) { Text("Oublier l'administrateur $id") } }
        }
        TextButton(onClick = { confirmLogout.value = true }) { Text("Se déconnecter", color = Kala.red) }
    }

    // Each keystroke goes through SanitizeRenewalCode, and "Valider" stays disabled while the code
    // is blank.
    if (renewDialog.value) AlertDialog(
        onDismissRequest = CloseRenewDialog(renewDialog),
        title = { Text("Code de renouvellement") },
        text = { OutlinedTextField(renewCode.value, SanitizeRenewalCode(renewCode), singleLine = true) },
        confirmButton = { TextButton(onClick = RedeemRenewal(model, renewDialog, renewCode), enabled = renewCode.value.isNotBlank()) { Text("Valider") } },
        dismissButton = { TextButton(onClick = CloseRenewDialog(renewDialog)) { Text("Annuler") } },
    )
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = CloseConfirmLogout(confirmLogout),
        title = { Text("Se déconnecter de ce compte ?") },
        confirmButton = { TextButton(onClick = ConfirmLogout(model, confirmLogout)) { Text("Se déconnecter") } },
        dismissButton = { TextButton(onClick = CloseConfirmLogout(confirmLogout)) { Text("Annuler") } },
    )
    // Opens in renewal mode, prefilled from the account; without an account both fields start
    // empty.
    if (purchaseDialog.value) MoneyFusionPaymentDialog(
        vm = model, renewal = true,
        initialName = account?.displayName.orEmpty(), initialEmail = account?.email.orEmpty(),
        onClose = { purchaseDialog.value = false },
    )
    // The purchase flag is passed in so the dialog can close itself and open the payment dialog.
    if (addAccount.value) AddAccountDialog(model, addPrefillUser.value, addAccount, purchaseDialog)
}

/** Sign-in to a further account, with a password or an access code. */
@Composable
private fun AddAccountDialog(
    model: AppViewModel,
    prefill: String,
    addAccount: androidx.compose.runtime.MutableState<Boolean>,
    purchaseDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // These states live only while the dialog is composed, so closing and reopening it starts from
    // empty fields.
    val codeMode = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // remember has no key, so the prefill is read only when the dialog first appears; a later
    // change of prefill is ignored.
    val user = remember { mutableStateOf(prefill) }
    val pass = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = CloseAddAccount(addAccount),
        title = { Text("Ajouter un compte") },
        text = {
            Column {
                if (codeMode.value) {
                    // Input goes through UpperCaseCode before it is stored.
                    OutlinedTextField(code.value, UpperCaseCode(code), label = { Text("Code d'accès") }, singleLine = true)
                    TextButton(onClick = DisableCodeMode(codeMode)) { Text("Identifiant et mot de passe") }
                } else {
                    OutlinedTextField(user.value, UpdateUser(user), label = { Text("Identifiant") }, singleLine = true)
                    // The password is masked on screen.
                    OutlinedTextField(pass.value, UpdatePass(pass), label = { Text("Mot de passe") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation())
                    TextButton(onClick = EnableCodeMode(codeMode)) { Text("Code d'accès") }
                }
                // One click closes this dialog and opens the purchase dialog through the shared
                // flag.
                TextButton(onClick = CloseAddAccountOpenPurchase(addAccount, purchaseDialog)) { Text("Acheter un abonnement") }
            }
        },
        confirmButton = { TextButton(onClick = LoginSubmit(model, addAccount, codeMode, code, user, pass)) { Text("Se connecter") } },
        dismissButton = { TextButton(onClick = CloseAddAccount(addAccount)) { Text("Annuler") } },
    )
}

/**
 * Shown in local mode instead of AccountScreen; its only action is leaving local mode.
 */
@Composable
fun NoAccountScreen(model: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Compte", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Mode local : vos configurations restent sur ce téléphone, sans compte.", color = Kala.textDim)
        // Unlike the sync button, this one is not disabled while the model is busy.
        Button(
            onClick = { model.leaveLocalMode() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy),
        ) { Text("Se connecter") }
    }
}
