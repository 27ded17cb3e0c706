/*
 * The Configs page: imports (pasted text or a file) that open the import dialog, the account's
 * managed servers and the local configurations, each row selecting what Home connects, local rows
 * with delete, and the device code that others use to share a configuration with this phone.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.local.AndroidDeviceKeys
import com.torbeza.vpn.local.LinkParser
import com.torbeza.vpn.local.LocalConfig

/**
 * Draws the Configs page. The view model's flows are collected so that any change redraws the
 * page, and the page's own dialog state sits in remembered holders. Each dialog below is drawn
 * only while its holder is set. The dialogs come after the scrolling column, so they are drawn
 * over it.
 */
@Composable
fun ConfigsScreen(model: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val profiles by model.profiles.collectAsState()
    val locals by model.localConfigs.collectAsState()
    val selected by model.selected.collectAsState()
    // loggedIn stays a State object rather than being unwrapped with `by`. This lets the State
    // itself, not a one-time Boolean, be handed to ConfigsScreenLocalModeBack below.
    val loggedIn = model.loggedIn.collectAsState()
    val localMode by model.localMode.collectAsState()
    val notice by model.notice.collectAsState()
    val message by model.message.collectAsState()
    // Holds the text in the import field. It is emptied as soon as Importer is pressed.
    val paste = remember { mutableStateOf("") }
    // Holds the local configuration waiting for delete confirmation. While it is null, no delete
    // dialog is drawn.
    val deleting = remember { mutableStateOf<LocalConfig?>(null) }
    // When this is true, MyIdDialog is drawn. The dialog's onClose sets it back to false.
    val myId = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // chooseType shows the "Nouvelle configuration" prompt and creating shows ConfigEditor. tab is
    // handed to both actions and is reset to 0 whenever the editor closes.
    val chooseType = remember { mutableStateOf(false) }
    val tab = remember { mutableIntStateOf(0) }
    val creating = remember { mutableStateOf(false) }
    // When sharing is non-null, ShareDialog opens for that configuration, with sharingAuto passed
    // along as its flag. Local rows set the flag to false. Account rows pass both holders to
    // ConfigsScreenSharingSelected through prepareExport.
    val sharing = remember { mutableStateOf<LocalConfig?>(null) }
    val sharingAuto = remember { mutableStateOf(false) }
    // OpenDocument gives a null uri when the picker is left without choosing a file, and then
    // nothing is imported. Otherwise the uri and the context are passed to importFromUri.
    val openFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.importFromUri(ctx, it) }
    }

    // Scroll is applied before padding, so the 16dp padding sits inside the scrolling area and
    // scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹") }
            // weight(1f) lets the title take all the leftover width. This pushes the back button
            // to the left and the two actions to the right edge.
            Text("Configurations", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { chooseType.value = true }) { Text("Nouvelle") }
            TextButton(onClick = ConfigsScreenMyIdAction(menu, myId)) { Text("Mon code") }
        }
        OutlinedTextField(
            value = paste.value,
            onValueChange = { paste.value = it },
            label = { Text("Lien vless://, vmess://, … ou texte KALA1:") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { model.beginImport(paste.value.trim()); paste.value = "" },
                colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy),
            ) { Text("Importer") }
            OutlinedButton(onClick = { openFile.launch(arrayOf("*/*")) }) { Text("Fichier .kala") }
            OutlinedButton(onClick = ConfigsScreenScanQrAction(ctx, menu, model)) { Text("QR") }
        }
        // The notice is drawn in green and the message in red. Each one takes up space only while
        // its value is non-null.
        notice?.let { Text(it, color = Kala.green, fontSize = 13.sp) }
        message?.let { Text(it, color = Kala.red, fontSize = 13.sp) }

        // The whole "Serveurs du compte" section, heading included, is left out when the account
        // has no profiles.
        if (profiles.isNotEmpty()) {
            Section("Serveurs du compte")
            // sortedWith builds a new sorted list on each recomposition, and model.profiles is
            // left unchanged. When nothing is selected, the comparator receives "" in place of
            // null.
            profiles.sortedWith(ChosenFirstComparator(selected.orEmpty())).forEach { p ->
                ConfigRow(
                    title = "${flagEmoji(p.countryCode)} ${p.name}",
                    subtitle = p.region + if (p.expired) " · expiré" else "",
                    chosen = selected == p.id,
                    onClick = { model.selected.value = p.id },
                    onShare = { model.prepareExport(p, ConfigsScreenSharingSelected(sharingAuto, sharing)) },
                )
            }
        }
        // The local section is always shown. When the list is empty, a placeholder line appears in
        // place of rows.
        Section("Configurations locales")
        if (locals.isEmpty()) Text("Aucune configuration locale.", color = Kala.textDim)
        locals.forEach { c ->
            ConfigRow(
                title = c.name,
                subtitle = c.protocol + if (c.isExpired()) " · expirée" else "",
                chosen = selected == "local:${c.id}",
                onClick = { model.selected.value = "local:${c.id}" },
                onShare = { sharingAuto.value = false; sharing.value = c },
                onDelete = { deleting.value = c },
            )
        }
        // The sign-in button appears only in local mode without a logged-in account.
        if (localMode && !loggedIn.value) {
            Spacer(Modifier.padding(8.dp))
            OutlinedButton(
                onClick = ConfigsScreenLocalModeBack(model, chooseType, loggedIn, tab),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Se connecter à un compte") }
        }
    }

    // Drawn while deleting is set. Tapping outside the dialog and pressing Annuler both use
    // ConfigsScreenDeleteCancel with the same holder.
    deleting.value?.let { c ->
        AlertDialog(
            onDismissRequest = ConfigsScreenDeleteCancel(deleting),
            title = { Text("Supprimer « ${c.name} » ?") },
            confirmButton = { TextButton(onClick = ConfigsScreenDeleteConfirm(model, c, deleting)) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = ConfigsScreenDeleteCancel(deleting)) { Text("Annuler") } },
        )
    }
    if (myId.value) MyIdDialog(ctx, model) { myId.value = false }
    // Closing ShareDialog clears sharing, which removes the dialog on the next recomposition.
    sharing.value?.let { ShareDialog(model, it, sharingAuto.value) { sharing.value = null } }
    // The prompt's Créer button passes chooseType, creating and tab to
    // ConfigsScreenNewConfigAction.
    if (chooseType.value) AlertDialog(
        onDismissRequest = ConfigsScreenChooseTypeDismiss(chooseType),
        title = { Text("Nouvelle configuration") },
        text = { Text("SSH ou SlowDNS, saisis à la main.") },
        confirmButton = { TextButton(onClick = ConfigsScreenNewConfigAction(chooseType, creating, tab)) { Text("Créer") } },
        dismissButton = { TextButton(onClick = ConfigsScreenChooseTypeDismiss(chooseType)) { Text("Annuler") } },
    )
    // Whether the editor saves or is cancelled, its onClose clears creating and resets tab to 0.
    if (creating.value) ConfigEditor(model) { creating.value = false; tab.intValue = 0 }
}

/** A new SSH or SlowDNS configuration from an access line "host:port@user:password". */
@Composable
private fun ConfigEditor(model: AppViewModel, onClose: () -> Unit) {
    // These holders are remembered only while the editor is in composition. Reopening it after it
    // closes therefore starts with empty fields and SSH chosen.
    val slowDns = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val access = remember { mutableStateOf("") }
    val sni = remember { mutableStateOf("") }
    val ns = remember { mutableStateOf("") }
    val pubKey = remember { mutableStateOf("") }
    val resolver = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (slowDns.value) "SlowDNS" else "SSH") },
        text = {
            Column {
                // Switching between SSH and SlowDNS keeps what was typed in both sets of fields.
                // Only which fields are visible changes.
                Row {
                    TextButton(onClick = { slowDns.value = false }) { Text("SSH") }
                    TextButton(onClick = { slowDns.value = true }) { Text("SlowDNS") }
                }
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Nom") }, singleLine = true)
                OutlinedTextField(access.value, { access.value = it }, label = { Text("hôte:port@utilisateur:mot de passe") }, singleLine = true)
                // SlowDNS asks for NS domain, public key and resolver, and SSH asks only for an
                // optional SNI. The Enregistrer button reads the fields that belong to the chosen
                // type.
                if (slowDns.value) {
                    OutlinedTextField(ns.value, { ns.value = it }, label = { Text("Domaine NS") }, singleLine = true)
                    OutlinedTextField(pubKey.value, { pubKey.value = it }, label = { Text("Clé publique") }, singleLine = true)
                    OutlinedTextField(resolver.value, { resolver.value = it }, label = { Text("Résolveur DNS") }, singleLine = true)
                } else OutlinedTextField(sni.value, { sni.value = it }, label = { Text("SNI (TLS, optionnel)") }, singleLine = true)
                // This text is filled only when pressing Enregistrer is refused.
                error.value?.let { Text(it, color = Kala.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val a = LinkParser.parseAccess(access.value)
                val link = a?.let {
                    // A null result from parseAccess, or an exception while building the link,
                    // both end as a null link. The link is then parsed again with
                    // LinkParser.parse, so the saved LocalConfig takes its name, protocol and cfg
                    // from the parsed result rather than straight from the form.
                    runCatching {
                        // A blank NS domain or public key may still produce a link. Such input is
                        // turned down by the separate blank check that follows. SSH always passes
                        // "auto" and an empty string in fixed positions.
                        if (slowDns.value) LinkParser.slowdnsLink(it.user, it.password, it.host, it.port, ns.value, pubKey.value, resolver.value, name.value)
                        else LinkParser.sshLink(it.user, it.password, it.host, it.port, "auto", sni.value, "", name.value)
                    }.getOrNull()
                }
                val d = link?.let { LinkParser.parse(it) }
                if (d == null || (slowDns.value && (ns.value.isBlank() || pubKey.value.isBlank()))) error.value = "Accès incomplet ou invalide."
                else { model.saveLocal(LocalConfig(name = d.name, protocol = d.protocol, cfg = d.cfg)); onClose() }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Annuler") } },
    )
}

/**
 * A section heading, with 16dp above it to separate the groups of rows.
 */
@Composable
private fun Section(title: String) =
    Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))

/**
 * Tapping anywhere on the card selects it. chosen highlights the card and adds a check mark. The
 * delete button appears only when onDelete is given, which here is done for local rows only.
 */
@Composable
private fun ConfigRow(title: String, subtitle: String, chosen: Boolean, onClick: () -> Unit, onShare: () -> Unit, onDelete: (() -> Unit)? = null) {
    // Padding comes before clickable, so the 4dp vertical gap between cards lies outside the area
    // that responds to taps.
    KalaCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick), highlight = chosen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text column takes the remaining width, which keeps the check mark and buttons at
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Kala.textDim, fontSize = 12.sp)
            }
            if (chosen) Text("✓", color = Kala.gold)
            TextButton(onClick = onShare) { Text("Partager") }
            onDelete?.let { TextButton(onClick = it) { Text("Supprimer", color = Kala.red) } }
        }
    }
}

/**
 * Shows this device's code and lets it be copied, shared or shown as a QR image.
 */
@Composable
private fun MyIdDialog(ctx: Context, model: AppViewModel, onClose: () -> Unit) {
    // The code is computed once for each time the dialog opens. Any exception from deviceCode
    // becomes "", which disables Copier and Partager and hides the QR toggle.
    val code = remember { runCatching { AndroidDeviceKeys.deviceCode() }.getOrDefault("") }
    val clipboard = LocalClipboardManager.current
    val showQr = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Code de cet appareil") },
        text = {
            Column {
                Text(code.ifBlank { "Code indisponible." }, fontSize = 12.sp)
                // The QR toggle is offered only when there is a code. Its label follows showQr.
                if (code.isNotBlank()) TextButton(onClick = MyIdToggleQrAction(showQr)) { Text(if (showQr.value) "Masquer le QR" else "Afficher le QR") }
                // The QR image is drawn from the same code string that is shown as text.
                if (showQr.value) QrImage(code)
            }
        },
        confirmButton = { TextButton(onClick = MyIdCopyAction(clipboard, code, model), enabled = code.isNotBlank()) { Text("Copier") } },
        dismissButton = { TextButton(onClick = MyIdShareAction(ctx, code), enabled = code.isNotBlank()) { Text("Partager") } },
    )
}
