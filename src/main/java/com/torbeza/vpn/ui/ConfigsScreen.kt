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
import com.torbeza.vpn.local.LocalConfig

@Composable
fun ConfigsScreen(model: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val profiles by model.profiles.collectAsState()
    val locals by model.localConfigs.collectAsState()
    val selected by model.selected.collectAsState()
    val loggedIn = model.loggedIn.collectAsState()
    val localMode by model.localMode.collectAsState()
    val notice by model.notice.collectAsState()
    val message by model.message.collectAsState()
    val paste = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<LocalConfig?>(null) }
    val myId = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val chooseType = remember { mutableStateOf(false) }
    val tab = remember { mutableIntStateOf(0) }
    val openFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.importFromUri(ctx, it) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹") }
            Text("Configurations", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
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
                enabled = paste.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Kala.gold, contentColor = Kala.navy),
            ) { Text("Importer") }
            OutlinedButton(onClick = { openFile.launch(arrayOf("*/*")) }) { Text("Fichier .kala") }
        }
        notice?.let { Text(it, color = Kala.green, fontSize = 13.sp) }
        message?.let { Text(it, color = Kala.red, fontSize = 13.sp) }

        if (profiles.isNotEmpty()) {
            Section("Serveurs du compte")
            profiles.sortedWith(ChosenFirstComparator(selected.orEmpty())).forEach { p ->
                ConfigRow(
                    title = "${flagEmoji(p.countryCode)} ${p.name}",
                    subtitle = p.region + if (p.expired) " · expiré" else "",
                    chosen = selected == p.id,
                    onClick = { model.selected.value = p.id },
                )
            }
        }
        Section("Configurations locales")
        if (locals.isEmpty()) Text("Aucune configuration locale.", color = Kala.textDim)
        locals.forEach { c ->
            ConfigRow(
                title = c.name,
                subtitle = c.protocol + if (c.isExpired()) " · expirée" else "",
                chosen = selected == "local:${c.id}",
                onClick = { model.selected.value = "local:${c.id}" },
                onDelete = { deleting.value = c },
            )
        }
        if (localMode && !loggedIn.value) {
            Spacer(Modifier.padding(8.dp))
            OutlinedButton(
                onClick = ConfigsScreenLocalModeBack(model, chooseType, loggedIn, tab),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Se connecter à un compte") }
        }
    }

    deleting.value?.let { c ->
        AlertDialog(
            onDismissRequest = ConfigsScreenDeleteCancel(deleting),
            title = { Text("Supprimer « ${c.name} » ?") },
            confirmButton = { TextButton(onClick = ConfigsScreenDeleteConfirm(model, c, deleting)) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = ConfigsScreenDeleteCancel(deleting)) { Text("Annuler") } },
        )
    }
    if (myId.value) MyIdDialog(ctx, model) { myId.value = false }
}

@Composable
private fun Section(title: String) =
    Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))

@Composable
private fun ConfigRow(title: String, subtitle: String, chosen: Boolean, onClick: () -> Unit, onDelete: (() -> Unit)? = null) {
    KalaCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick), highlight = chosen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Kala.textDim, fontSize = 12.sp)
            }
            if (chosen) Text("✓", color = Kala.gold)
            onDelete?.let { TextButton(onClick = it) { Text("Supprimer", color = Kala.red) } }
        }
    }
}

@Composable
private fun MyIdDialog(ctx: Context, model: AppViewModel, onClose: () -> Unit) {
    val code = remember { runCatching { AndroidDeviceKeys.deviceCode() }.getOrDefault("") }
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Code de cet appareil") },
        text = { Text(code.ifBlank { "Code indisponible." }, fontSize = 12.sp) },
        confirmButton = { TextButton(onClick = MyIdCopyAction(clipboard, code, model), enabled = code.isNotBlank()) { Text("Copier") } },
        dismissButton = { TextButton(onClick = MyIdShareAction(ctx, code), enabled = code.isNotBlank()) { Text("Partager") } },
    )
}
