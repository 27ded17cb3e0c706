/*
 * The import dialog drawn by Root over every page: it follows the view model's importUi, asking
 * for a password, offering to add a readable configuration, or showing why the input was refused.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Draws nothing while importUi is null. Each status then chooses both the body text and the
 * confirm button from the same `when`.
 */
@Composable
fun ImportDialog(vm: AppViewModel) {
    val cur by vm.importUi.collectAsState()
    val ui = cur ?: return
    // The password field is keyed on ui.text. A new import text starts with an empty field, while
    // a status change for the same text keeps what was typed.
    val password = remember(ui.text) { mutableStateOf("") }
    // close sets importUi to null, which removes the dialog. Tapping outside, Annuler and Fermer
    // all end up here.
    val close = { vm.importUi.value = null }
    AlertDialog(
        onDismissRequest = ImportDialogDismissAction(close),
        title = { Text("Importer une configuration") },
        text = {
            Column {
                when (ui.status) {
                    AppViewModel.ImportStatus.NEED_PASSWORD -> {
                        // A message from the view model, when set, replaces the default prompt.
                        Text(ui.message ?: "Ce fichier est protégé par un mot de passe.")
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = ImportDialogPasswordChanged(password),
                            label = { Text("Mot de passe") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                    // The payload can be null. orEmpty then leaves the name and protocol blank
                    // rather than printing "null".
                    AppViewModel.ImportStatus.READY ->
                        Text("Ajouter « ${ui.payload?.name.orEmpty()} » (${ui.payload?.protocol.orEmpty()}) ?")
                    AppViewModel.ImportStatus.ERROR -> Text(ui.message ?: "Import impossible.")
                }
            }
        },
        confirmButton = {
            when (ui.status) {
                // Ouvrir passes the view model, the current ui and the password holder to
                // ImportDialogBeginAction.
                AppViewModel.ImportStatus.NEED_PASSWORD ->
                    TextButton(onClick = ImportDialogBeginAction(vm, ui, password)) { Text("Ouvrir") }
                AppViewModel.ImportStatus.READY ->
                    TextButton(onClick = ImportDialogAcceptAction(vm)) { Text("Importer") }
                AppViewModel.ImportStatus.ERROR ->
                    TextButton(onClick = ImportDialogCloseAction(close)) { Text("Fermer") }
            }
        },
        dismissButton = {
            if (ui.status != AppViewModel.ImportStatus.ERROR) {
                // Annuler appears only for NEED_PASSWORD and READY. In the error state, Fermer is
                // the only button.
                TextButton(onClick = ImportDialogCancelAction(close)) { Text("Annuler") }
            }
        },
    )
}
