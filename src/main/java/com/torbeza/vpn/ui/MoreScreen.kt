/*
 * The More page: a menu whose entries open sub-pages in place (settings with the advanced DNS/MTU
 * dialog and the per-app split, tools with the ad-blocker and performance tests and the IP watch,
 * guide, speed test, appearance, staying alive, usage, hotspot sharing) or contact support.
 * The page name lives in morePage(); moreSetPage() changes it; "menu" is the list itself.
 */
package com.torbeza.vpn.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.settings.AppSettings
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.share.ShareRuntime
import com.torbeza.vpn.engine.TunnelEngine
import com.torbeza.vpn.tools.AdblockCheck
import com.torbeza.vpn.tools.DnsTool
import com.torbeza.vpn.tools.HostCheck
import kotlinx.coroutines.launch

/**
 * ipWatchPage is drawn right after ToolsPage on the tools page only.
 */
@Composable
internal fun MoreScreen(ipWatchPage: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // This cast throws ClassCastException unless the application class is KalaApp.
    val app = ctx.applicationContext as KalaApp
    // The page holder from morePage() is remembered, so the current sub-page survives
    // recomposition. open is built from that same holder.
    val page = remember { morePage() }
    val open = moreSetPage(page)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every sub-page gets a "‹ Retour" button that goes straight back to the menu.
        if (page.value != "menu") TextButton(onClick = { page.value = "menu" }) { Text("‹ Retour") }
        // Any page name not listed, "menu" included, falls into the else branch and draws the
        // menu.
        when (page.value) {
            "settings" -> SettingsPage(app.settings, open)
            "advanced" -> { AdvancedPage(app.settings) { page.value = "settings" } }
            "apps" -> AppsPage(app.settings) { page.value = "settings" }
            "tools" -> { ToolsPage(); ipWatchPage() }
            "guide" -> OnboardingDialog(onClose = { page.value = "menu" })
            "speed" -> SpeedTestPage()
            "appearance" -> AppearancePage(app.settings)
            "alive" -> KeepAlivePage()
            "usage" -> UsagePage(app)
            "share" -> SharePage(app.settings)
            else -> {
                Text("Plus", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                MenuEntry("Réglages", settingsAction(open))
                MenuEntry("Outils", toolsAction(open))
                MenuEntry("Guide", openGuide(open))
                MenuEntry("Test de vitesse", speedTestAction(open))
                MenuEntry("Apparence", openAppearance(open))
                MenuEntry("Rester actif en arrière-plan", hostAliveAction(open))
                MenuEntry("Consommation", openUsage(open))
                MenuEntry("Partage de connexion", shareAndWinAction(open))
                // The three last entries take the context rather than open, so they do not change
                // the page.
                MenuEntry("Assistance WhatsApp", openWaSupport(ctx))
                MenuEntry("Assistance par e-mail", openMailSupport(ctx))
                MenuEntry("Partager l'application", shareLink(ctx))
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) =
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }

/**
 * Declared on ColumnScope, so its rows go straight into the caller's column and `this` can be
 * passed on. Each switch starts from the stored setting.
 */
@Composable
private fun ColumnScope.SettingsPage(settings: AppSettings, open: (String) -> Unit) {
    val ctx = LocalContext.current
    // The switch states are read from settings once, when the page enters composition. They are
    // updated through their toggle actions after that.
    val killSwitch = remember { mutableStateOf(settings.killSwitch) }
    val blockQuic = remember { mutableStateOf(settings.blockQuic) }
    val ipv6 = remember { mutableStateOf(settings.ipv6Tunnel) }
    val adblock = remember { mutableStateOf(settings.adblock) }
    val autoReconnect = remember { mutableStateOf(settings.autoReconnect) }
    val adblockResult = remember { mutableStateOf<List<AdblockCheck.Row>?>(null) }
    Text("Réglages", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    SwitchRow("Kill switch", killSwitch.value, KillSwitchToggle(settings, killSwitch))
    SwitchRow("Bloquer QUIC", blockQuic.value, BlockQuicToggle(settings, ctx, blockQuic))
    SwitchRow("IPv6 dans le tunnel", ipv6.value, IpV6TunnelToggle(settings, ipv6))
    SwitchRow("Bloqueur de publicités", adblock.value, AdblockToggle(settings, ctx, adblock, adblockResult))
    SwitchRow("Reconnexion automatique", autoReconnect.value, AutoReconnectToggle(settings, autoReconnect))
    MenuEntry("DNS et MTU", OpenAdvancedAction(open))
    MenuEntry("Applications passant par le VPN", OpenAppsAction(open))
    // `this` here is the ColumnScope receiver of SettingsPage.
    MenuEntry("Réglages VPN du système", OpenVpnSettingsAction(this, ctx))
}

@Composable
private fun AdvancedPage(settings: AppSettings, onClose: () -> Unit) {
    val dns1 = remember { mutableStateOf(settings.dns1) }
    val dns2 = remember { mutableStateOf(settings.dns2) }
    // A stored MTU of 0 is shown as an empty field, which the label calls automatic.
    val mtu = remember { mutableStateOf(if (settings.mtu == 0) "" else settings.mtu.toString()) }
    val error = remember { mutableStateOf<String?>(null) }
    Text("DNS et MTU", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(dns1.value, AdvancedDns1Changed(dns1), label = { Text("DNS 1") }, singleLine = true)
    OutlinedTextField(dns2.value, AdvancedDns2Changed(dns2), label = { Text("DNS 2") }, singleLine = true)
    OutlinedTextField(mtu.value, AdvancedMtuChanged(mtu), label = { Text("MTU (vide = auto)") }, singleLine = true)
    error.value?.let { Text(it, color = Kala.red) }
    // The save action gets every field holder together with the error holder it can fill.
    Button(onClick = AdvancedSaveAction(settings, onClose, mtu, dns1, dns2, error)) { Text("Enregistrer") }
}

@Composable
private fun AppsPage(settings: AppSettings, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val mode = remember { mutableIntStateOf(settings.splitMode) }
    // A working copy of settings.splitApps. Ticks stay here until Valider passes the list to
    // AppsConfirmAction.
    val checked = remember { mutableStateListOf<String>().apply { addAll(settings.splitApps) } }
    val query = remember { mutableStateOf("") }
    // Built once. It takes each launcher activity as a package and label pair, drops this app's
    // own package, keeps one entry per package and sorts with AppsPairSecond.
    val apps = remember {
        val pm = ctx.packageManager
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != ctx.packageName }.distinctBy { it.first }.sortedBy(AppsPairSecond)
    }
    Text("Applications", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    // The index of each label is the mode value: 0 is all apps, 1 is only the ticked ones, 2 is
    // all except the ticked ones.
    listOf("Toutes les applications", "Seulement celles cochées", "Toutes sauf celles cochées").forEachIndexed { i, label ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode.intValue == i, onClick = AppsModeSelected(i, mode)); Text(label)
        }
    }
    OutlinedTextField(query.value, AppsQueryChanged(query), label = { Text("Rechercher") }, singleLine = true)
    // The search ignores case and matches anywhere in the label; for example, "chr" matches
    // "Chrome". A blank query lists every app.
    apps.filter { query.value.isBlank() || it.second.contains(query.value, true) }.forEach { (pkg, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = pkg in checked, onCheckedChange = AppsCheckedChanged(checked, pkg)); Text(label)
        }
    }
    Button(onClick = AppsConfirmAction(settings, checked, onClose, mode)) { Text("Valider") }
}

@Composable
private fun ToolsPage() {
    // This scope is cancelled when ToolsPage leaves composition, which also stops any test still
    // running.
    val scope = rememberCoroutineScope()
    val adblockBusy = remember { mutableStateOf(false) }
    val adblockResult = remember { mutableStateOf<List<AdblockCheck.Row>?>(null) }
    val running = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<String>>(emptyList()) }
    Text("Outils", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    // The adblock test button stays disabled while adblockBusy is true.
    OutlinedButton(onClick = AdblockTestAction(scope, adblockBusy, adblockResult), enabled = !adblockBusy.value) { AdblockTestLabel(adblockBusy) }
    adblockResult.value?.let { Text(AdblockCheck.summary(it), fontSize = 13.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both performance tests are disabled while running holds a text. This keeps one test at a
        // time.
        OutlinedButton(onClick = perfLaunchVpn(scope, running, results), enabled = running.value == null) { Text("Test via le VPN") }
        OutlinedButton(onClick = perfLaunchBase(scope, running, results), enabled = running.value == null) { Text("Test sans VPN") }
    }
    running.value?.let { Text(it, color = Kala.textDim) }
    results.value.forEach { Text(it, fontSize = 12.sp) }
    DnsToolSection()
    HostCheckSection()
}

@Composable
private fun DnsToolSection() {
    val scope = rememberCoroutineScope()
    val resolver = remember { mutableStateOf("1.1.1.1:53") }
    val domain = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf<String?>(null) }
    Text("Requête DNS", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(resolver.value, { resolver.value = it }, label = { Text("Résolveur (hôte:port)") }, singleLine = true)
    OutlinedTextField(domain.value, { domain.value = it }, label = { Text("Domaine") }, singleLine = true)
    // The answer shows "…" at once, then is replaced by the string form of the type A query
    // result. The button needs a non-blank domain, but the resolver is not checked here.
    OutlinedButton(onClick = {
        answer.value = "…"
        scope.launch { answer.value = DnsTool.query(resolver.value.trim(), domain.value.trim(), DnsTool.TYPE_A).toString() }
    }, enabled = domain.value.isNotBlank()) { Text("Interroger") }
    answer.value?.let { Text(it, fontSize = 12.sp) }
}

@Composable
private fun HostCheckSection() {
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf("") }
    val viaVpn = remember { mutableStateOf(false) }
    val running = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<String?>(null) }
    Text("Vérifier un hôte", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(url.value, { url.value = it }, label = { Text("Adresse (URL)") }, singleLine = true)
    SwitchRow("Passer par le VPN", viaVpn.value) { viaVpn.value = it }
    // running disables the button until the report comes back. HostCheck.run is called with "GET",
    // an empty third argument, the VPN switch and TunnelEngine.SOCKS_PORT.
    OutlinedButton(onClick = {
        running.value = true
        scope.launch {
            report.value = HostCheck.run(url.value, "GET", "", viaVpn.value, TunnelEngine.SOCKS_PORT)
            running.value = false
        }
    }, enabled = !running.value && url.value.isNotBlank()) { HostCheckerButtonLabel(running) }
    report.value?.let { Text(it, fontSize = 12.sp) }
}

@Composable
private fun UsagePage(app: KalaApp) {
    val confirm = remember { mutableStateOf(false) }
    // Each usage call returns a pair that is split into upload and download totals.
    val (up, down) = app.usage.total()
    val (dUp, dDown) = app.usage.day()
    val (mUp, mDown) = app.usage.month()
    Text("Consommation", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Text("Aujourd'hui : ↑ ${fmtBytes(dUp)} · ↓ ${fmtBytes(dDown)}")
    Text("Ce mois : ↑ ${fmtBytes(mUp)} · ↓ ${fmtBytes(mDown)}")
    Text("Total : ↑ ${fmtBytes(up)} · ↓ ${fmtBytes(down)}")
    // At most the first ten sessions, in the order sessions() returns them, are listed.
    app.usage.sessions().take(10).forEach { Text("${it.name} · ${fmtBytes(it.up + it.down)}", fontSize = 12.sp, color = Kala.textDim) }
    OutlinedButton(onClick = { confirm.value = true }) { Text("Remettre à zéro") }
    // The reset is asked for first. Only the Effacer button calls ResetUsageAction.
    if (confirm.value) AlertDialog(
        onDismissRequest = DismissUsageConfirmAction(confirm),
        title = { Text("Effacer la consommation enregistrée ?") },
        confirmButton = { TextButton(onClick = ResetUsageAction(app.usage, confirm)) { Text("Effacer") } },
        dismissButton = { TextButton(onClick = DismissUsageConfirmAction(confirm)) { Text("Annuler") } },
    )
}

@Composable
private fun SharePage(settings: AppSettings) {
    // status is kept as a State and read through .value, while requested is unwrapped with `by`.
    val status = ShareRuntime.status.collectAsState()
    val requested by ShareRuntime.requested.collectAsState()
    val clipboard = LocalClipboardManager.current
    Text("Partage de connexion", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Text("Partagez le VPN avec les appareils connectés à votre point d'accès Wi-Fi.", color = Kala.textDim)
    // Turning the switch stores the choice in settings.hotspot before calling
    // ShareRuntime.setEnabled.
    SwitchRow("Partager", requested) { settings.hotspot = it; ShareRuntime.setEnabled(it) }
    Text(status.value.message)
    // The proxy details and the copy button appear only once an address is known.
    if (status.value.address.isNotBlank()) {
        Text("Proxy HTTP ${status.value.address}:${status.value.httpPort} · SOCKS ${status.value.socksPort}")
        Text("Identifiant ${settings.hotspotUser} · mot de passe ${settings.hotspotPass}", fontSize = 12.sp)
        OutlinedButton(onClick = CopyProxyAddressAction(clipboard, status)) { Text("Copier l'adresse") }
    }
    // The password is renewed in settings before ShareRuntime.refreshCredentials is called.
    if (requested) OutlinedButton(onClick = { settings.renewHotspotPass(); ShareRuntime.refreshCredentials() }) { Text("Nouveau mot de passe") }
    // Each pending peer gets its own row with an approve button.
    status.value.pending.forEach { peer ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("En attente : $peer", Modifier.weight(1f))
            TextButton(onClick = { TunnelVpnService.approveSharePeer(peer) }) { Text("Autoriser $peer") }
        }
    }
    // One button for each gateway in status.value.choices. Pressing it passes that gateway to
    // selectGateway.
    status.value.choices.forEach { gateway ->
        TextButton(onClick = { ShareRuntime.selectGateway(gateway) }) { Text("Passerelle $gateway") }
    }
    // The diagnostic line is drawn only when there is text.
    if (status.value.diagnostic.isNotBlank()) Text(status.value.diagnostic, fontSize = 11.sp, color = Kala.textDim)
}
