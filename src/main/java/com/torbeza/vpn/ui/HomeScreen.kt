/*
 * Draws the main VPN screen and turns taps into view-model or service calls. It collects state
 * from the view model and from TunnelVpnService, then derives a few flags: connected, recovering,
 * working and other-account. These flags drive a scrollable column holding the round connect
 * button, status lines, the selected server card, expiry and kill-switch notices and the error
 * text. Every connect tap goes through onConnect, which either cancels recovery, disconnects or
 * gets VPN consent from VpnService.prepare before connecting. Two polling producers refresh the
 * network IP and the tunnel's exit IP. An info dialog shows the expiry countdown, IPs, session
 * time and traffic from one-second ticks.
 */
package com.torbeza.vpn.ui

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torbeza.vpn.auth.AccountRouting
import com.torbeza.vpn.engine.NetInfo
import com.torbeza.vpn.engine.SocksProbe
import com.torbeza.vpn.engine.TunnelEngine
import com.torbeza.vpn.service.DisplayRateMeter
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.net.Contact
import com.torbeza.vpn.service.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Entry composable for the home page; onOpenMore and onOpenConfigs are the only navigation exits,
 * fired by the menu icon and the server card.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onOpenMore: () -> Unit,
    onOpenConfigs: () -> Unit,
) {
    // Each collected flow recomposes the screen when it emits; service-level state is read
    // straight from TunnelVpnService, not through the view model.
    val ctx = LocalContext.current
    val profiles by vm.profiles.collectAsState()
    val localConfigs by vm.localConfigs.collectAsState()
    val selected by vm.selected.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    val refreshWarning by vm.refreshWarning.collectAsState()
    val vpnState by TunnelVpnService.state.collectAsState()
    val activeUser by vm.activeUser.collectAsState()
    val tunnelOwner by vm.tunnelOwner.collectAsState()
    val lastError by TunnelVpnService.lastError.collectAsState()
    val connectedAt by TunnelVpnService.connectedAt.collectAsState()
    val killActive by TunnelVpnService.killActive.collectAsState()
    val networkWaiting by TunnelVpnService.networkWaiting.collectAsState()
    val recoveryStatus by TunnelVpnService.recoveryStatus.collectAsState()
    val usageSyncStatus by TunnelVpnService.usageSyncStatus.collectAsState()

    // Receives the result of the system VPN consent dialog: on RESULT_OK it starts
    // TunnelVpnService directly, and a refused dialog does nothing.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == Activity.RESULT_OK) vm.connect { TunnelVpnService.start(ctx) } }

    val connected = vpnState == VpnState.CONNECTED
    // Recovering means the service is in ERROR but still waiting for the network to come back, so
    // ERROR alone shows "Connexion impossible" instead.
    val recovering = networkWaiting && vpnState == VpnState.ERROR
    // Working merges a busy view model, a connecting service and a pending recovery, so the button
    // shows progress and taps act as cancel in all three cases.
    val working = busy || vpnState == VpnState.CONNECTING || recovering
    // True only while a tunnel is up and AccountRouting reports tunnelOwner and activeUser as
    // different accounts.
    val otherAccountConnected = connected && AccountRouting.isOtherAccount(tunnelOwner, activeUser)

    // The selection id matches a server profile by raw id, or a local configuration when prefixed,
    // e.g. selected "local:7" matches the local config with id 7.
    val profile = profiles.find { it.id == selected }
    val localConfig = localConfigs.find { "local:${it.id}" == selected }
    val name = profile?.name ?: localConfig?.name
    // Kind is never null, so the type tag always shows, and it reads "MANUEL" even when nothing
    // matched.
    val kind = if (profile != null) "AUTO" else "MANUEL"
    val proto = (profile?.protocol ?: localConfig?.protocol)?.uppercase()

    val account by vm.account.collectAsState()
    val profileExpired = profile?.expired == true
    // Managed profiles take the account's ISO expiry converted to milliseconds; local configs use
    // their own stored expiry, which may be null.
    val manualExpiresAt = if (profile != null) {
        isoToMs(account?.expiresAt)
    } else {
        localConfig?.meta?.expiresMs
    }
    // Starts as null until the first fetch returns, then refetches on the IO dispatcher every 4 s
    // for as long as the screen is composed.
    val net by produceStateStarted<NetInfo.Net?>(null) {
        while (true) { value = withContext(Dispatchers.IO) { fetchNet(ctx) }; delay(4000) }
    }

    // IP vue par le tunnel (via SOCKS5) — affichée dans la fiche, quand connecté.
    val tunnelIp by produceStateStarted<String?>(null, connected) {
        // Keyed on connected: clearing first keeps a previous session's exit IP from showing after
        // a reconnect or disconnect.
        value = null
        if (!connected) return@produceStateStarted
        var attempts = 0
        // Stops at the first non-null answer; if all fail, the worst case is 2.5 + 3 × 5 = 17.5 s
        // of probing, and the dialog keeps showing "…".
        while (attempts < 4 && value == null) {
            // 1re vérification après 2,5 s, puis toutes les 5 s (4 essais au plus).
            delay(if (attempts == 0) 2_500 else 5_000)
            value = SocksProbe.httpBody(TunnelEngine.SOCKS_PORT, "api.ipify.org")
            attempts++
        }
    }
    var showInfo by remember { mutableStateOf(false) }

    // The order of checks matters: a pending recovery is cancelled rather than disconnected, and a
    // busy or connecting state is aborted before any new connect can start.
    fun onConnect() {
        if (recovering) {
            TunnelVpnService.cancelAutoRecovery(ctx)
            vm.notice.value = "Reconnexion automatique annulée."
            return
        }
        if (working) { StopVpnClick(ctx)(); return }
        if (connected) {
            StopVpnClick(ctx)()
            return
        }
        // An expired managed server is refused here, before any consent dialog or service call.
        if (profileExpired) {
            vm.notice.value = "Serveur expiré : renouvelez-le."
            return
        }
        // Clears the stored error first so a retry after a failure starts from a clean state.
        if (vpnState == VpnState.ERROR) TunnelVpnService.clearError(ctx)  // relancer après une erreur
        // prepare returns an Intent when the user must still grant VPN consent and null when
        // consent is already held, in which case the view model connects the selection directly.
        val prepare = VpnService.prepare(ctx)
        if (prepare != null) launcher.launch(prepare)
        else vm.connect { TunnelVpnService.start(ctx) }
    }

    // Same consent gate as onConnect, but it reconnects the tunnel on the account being viewed
    // through vm.switchAndConnect.
    fun onOpenOther() {
        val prepare = VpnService.prepare(ctx)
        if (prepare != null) launcher.launch(prepare)
        else vm.connect { TunnelVpnService.start(ctx) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Kala.bg).statusBarsPadding()) {
        // Breakpoints use the integer dp width, so compact typography and gutters follow the
        // available window size, not the device class.
        val compact = KalaLayout.width(maxWidth.value.toInt()) == KalaLayout.Width.COMPACT
        // Below 520 dp of height the spacers around the status text shrink from 24 and 32 dp to 12
        // and 16 dp.
        val veryCompactHeight = maxHeight < 520.dp
        val pageGutter = KalaLayout.gutterDp(maxWidth.value.toInt()).dp
        // The minimum height makes the column at least as tall as the screen, while verticalScroll
        // still lets it scroll when the content is taller.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = pageGutter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "KalaVPN Pro",
                style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            IconButton(onClick = { showInfo = true }) { Icon(Icons.Default.Info, null) }
            IconButton(onClick = onOpenMore) { Icon(Icons.Default.Menu, null) }
        }

        UpdateBanner(Modifier.padding(bottom = 8.dp), accountKey = activeUser)
        BatteryWarning(Modifier.padding(bottom = 8.dp))

        // Paired with the weighted spacer near the end, so free space is split above and below the
        // button block.
        Spacer(Modifier.weight(1f))
        ConnectButton(
            connected = connected,
            working = working,
            cancellable = vpnState == VpnState.CONNECTING || recovering,
            diameter = KalaLayout.connectButtonDp(this@BoxWithConstraints.maxWidth.value.toInt(), this@BoxWithConstraints.maxHeight.value.toInt()).dp,
        ) { onConnect() }
        Spacer(Modifier.height(if (veryCompactHeight) 12.dp else 24.dp))
        // The first matching branch wins: CONNECTING with networkWaiting reads "Reconnexion en
        // cours…", and ERROR with networkWaiting reads "Reconnexion automatique…", not "Connexion
        // impossible".
        Text(
            text = when {
                vpnState == VpnState.CONNECTING ->
                    if (networkWaiting) "Reconnexion en cours…" else "Connexion en cours…"
                recovering -> "Reconnexion automatique…"
                networkWaiting -> "En attente du réseau…"
                working -> "Connexion en cours…"
                connected -> "Connecté"
                vpnState == VpnState.ERROR -> "Connexion impossible"
                else -> "Déconnecté"
            },
            style = MaterialTheme.typography.headlineMedium,
            color = Kala.ink,
            textAlign = TextAlign.Center,
        )
        net?.let {
            Text(
                "IP réseau · ${it.ip}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                textAlign = TextAlign.Center,
            )
        }
        // When recovering, the service's live recovery status replaces the generic monitoring text
        // if one is set.
        if (networkWaiting) {
            Text(
                if (recovering) recoveryStatus ?: "Surveillance active · reprise automatique dès que possible"
                else "Surveillance active · reprise automatique dès que possible",
                style = MaterialTheme.typography.bodySmall, color = Kala.textDim,
                textAlign = TextAlign.Center,
            )
        }
        // Usage sync status is only shown while a tunnel exists or is being restored.
        if ((connected || recovering)) usageSyncStatus?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall, color = Kala.textDim,
                textAlign = TextAlign.Center,
            )
        }

        if (connected) {
            Spacer(Modifier.height(8.dp))
            RateLine()
            // The owner line is skipped when no owner is recorded, as with a blank tunnelOwner.
            if (tunnelOwner.isNotBlank())
                Text("VPN connecté avec : ${vm.accountLabel(tunnelOwner)}",
                    style = MaterialTheme.typography.bodySmall, color = Kala.green)
            if (otherAccountConnected) {
                Text("Compte consulté : ${vm.accountLabel(activeUser)}",
                    style = MaterialTheme.typography.bodySmall, color = Kala.textDim)
                // Disabled while work is in progress, with no selection, or when the selected
                // managed server has expired.
                OutlinedButton(
                    onClick = { onOpenOther() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working && selected != null && !profileExpired,
                ) { Text("Ouvrir sur cet autre compte") }
            }
        }

        Spacer(Modifier.height(if (veryCompactHeight) 16.dp else 32.dp))
        // The server card can be changed only when disconnected, or when connected on another
        // account, and never while working; e.g. connected on your own account gives false.
        val canChange = (!connected || otherAccountConnected) && !working
        Surface(
            shape = Kala.smallShape,
            color = Kala.card,
            border = BorderStroke(1.dp, Kala.cardBorder),
            modifier = Modifier.fillMaxWidth().clickable(enabled = canChange) { onOpenConfigs() },
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name ?: "Aucun serveur / configuration", fontWeight = FontWeight.Bold)
                    if (otherAccountConnected) Text(
                        "Appuyer pour changer",
                        style = MaterialTheme.typography.bodySmall, color = Kala.textDim,
                    )
                }
                // Tags protocole et type (AUTO / MANUEL).
                listOfNotNull(proto, kind).forEach {
                    Surface(shape = Kala.smallShape, color = Kala.gold, modifier = Modifier.padding(start = 6.dp)) {
                        Text(it, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = Kala.navy, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        if (profileExpired) {
            Spacer(Modifier.height(16.dp))
            // Expired managed servers show the removal date of the profile and offer support
            // contacts.
            Text(
                "Ce serveur a expiré. Il sera retiré définitivement de votre compte le " +
                    "${fmtDate(profile?.removalAt)} : renouvelez-le avant.",
                color = Kala.red, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The WhatsApp button appears only when the account carries a non-blank WhatsApp
                // contact; the support button is always shown.
                account?.whatsapp?.takeIf { it.isNotBlank() }?.let { whatsapp ->
                    OutlinedButton(onClick = { openWhatsApp(ctx, whatsapp, name.orEmpty()) }) {
                        Icon(Icons.Default.Phone, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp)); Text("WhatsApp")
                    }
                }
                OutlinedButton(onClick = { openEmail(ctx, Contact.SUPPORT_EMAIL, "Kala VPN : ${name.orEmpty()}") }) {
                    Icon(Icons.Default.MailOutline, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp)); Text("Assistance")
                }
            }
        }

        // With the kill switch engaged, the stop button stops the whole service, which is the
        // user's only way out of the block from this screen.
        if (killActive) {
            Spacer(Modifier.height(16.dp))
            // While connecting or recovering, the block is shown as expected protection in a dim
            // colour rather than as a red warning.
            val protectedRecovery = recovering || vpnState == VpnState.CONNECTING
            Text(
                if (protectedRecovery)
                    "Trafic protégé · rétablissement automatique du VPN en cours."
                else
                    "Kill switch actif : Internet est bloqué pour éviter toute fuite.",
                color = if (protectedRecovery) Kala.textDim else Kala.red,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = StopVpnClick(ctx),
                modifier = Modifier.padding(top = 8.dp),
            ) { Text(killSwitchLabel(protectedRecovery)) }
        }

        // A service error is shown only in ERROR state; otherwise the view-model message is used,
        // and the refresh warning appears only when neither exists.
        val visibleError = (if (vpnState == VpnState.ERROR) lastError else null) ?: message
        if (visibleError == null)
            refreshWarning?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        if (visibleError != null)
            Text(
                visibleError,
                color = Kala.red,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )

        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog reads the same values as the screen, so its IP and expiry lines update live while
    // it is open.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("Fermer") } },
            title = { Text("Informations") },
            text = {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The expiry line needs a resolved selection; for a managed profile whose
                    // account is not marked expired, a past deadline reads "Échéance à vérifier"
                    // instead of "Expiré".
                    if (name != null) ExpiryLine(
                        manualExpiresAt,
                        verifyManagedExpiry = profile != null && account?.status != "expired",
                    )
                    net?.let {
                        Text("IP réseau locale : ${it.ip}", style = MaterialTheme.typography.bodySmall, color = Kala.textDim)
                    }
                    // The tunnel IP is shown only while connected, with "…" until a probe
                    // succeeds.
                    if (connected) Text("IP du VPN : ${tunnelIp ?: "…"}", style = MaterialTheme.typography.bodySmall, color = Kala.ink)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        SessionStat(connectedAt)
                        TrafficStat()
                    }
                }
            },
        )
    }
}

/**
 * Round connect control whose colours swap when connected: gold fill with navy ink while
 * disconnected, card fill with gold ink once connected.
 */
@Composable
private fun ConnectButton(
    connected: Boolean,
    working: Boolean,
    cancellable: Boolean = false,
    diameter: Dp = 192.dp,
    onClick: () -> Unit,
) {
    val ink = if (connected) Kala.gold else Kala.navy
    Surface(
        onClick = onClick,
        modifier = Modifier.size(diameter),
        shape = CircleShape,
        color = if (connected) Kala.card else Kala.gold,
        contentColor = ink,
        border = BorderStroke(2.dp, Kala.gold),
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Icône dans la teinte du bouton (navy sur gold, gold sur card).
            Canvas(Modifier.size(48.dp)) {
                // The 300° arc starts at -60° and leaves a 60° gap centred at the top of the
                // circle.
                drawArc(
                    color = ink,
                    startAngle = -60f,
                    sweepAngle = 300f,
                    useCenter = false,
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            Spacer(Modifier.height(16.dp))
            // Cancellable takes priority, so a connect in progress or a pending recovery reads
            // "Annuler" rather than "Connexion…".
            Text(
                when {
                    cancellable -> "Annuler"
                    working -> "Connexion…"
                    connected -> "Déconnecter"
                    else -> "Se connecter"
                },
                color = ink,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Wall-clock ticker that emits the current time about once per second for countdowns and session
 * timers.
 */
@Composable
private fun tick(): State<Long> = produceStateStarted(System.currentTimeMillis()) {
    while (true) { value = System.currentTimeMillis(); delay(1000) }
}

/**
 * Temps restant avant l'échéance, en compte à rebours.
 * Sans échéance, affiche « Sans expiration ».
 */
@Composable
private fun ExpiryLine(
    expiresMs: Long?,
    verifyManagedExpiry: Boolean = false,
) {
    // Sans expiration, inutile de tiquer : le texte n'en a jamais besoin.
    val now by if (expiresMs == null) remember { mutableStateOf(0L) } else tick()
    // Remaining time in ms; e.g. an expiry 90,000,000 ms ahead is 25 h away, so it is shown in
    // gold with a countdown.
    val remaining = expiresMs?.let { it - now }
    Text(
        when {
            remaining == null -> "Sans expiration"
            remaining <= 0 ->
                if (verifyManagedExpiry) "Échéance à vérifier" else "Expiré"
            else -> "Expire dans ${fmtCountdown(remaining)}"
        },
        // Palette du thème : l'échéance approche → rouge.
        color = when {
            remaining == null -> Kala.textDim
            // At zero or below, or within 86,400,000 ms (24 h), the line turns red.
            remaining <= 0 || remaining < 86_400_000L -> Kala.red
            else -> Kala.gold
        },
        style = MaterialTheme.typography.titleMedium,
    )
}

/** Durée de la session courante. */
@Composable
private fun SessionStat(connectedAt: Long?) {
    // With no connection time recorded, no ticker is started and the duration shows 00:00:00.
    val now by if (connectedAt == null) remember { mutableStateOf(0L) } else tick()
    // Clamped at zero so a connection time ahead of the device clock never prints a negative
    // duration.
    val dur = connectedAt?.let { fmtDuration((now - it).coerceAtLeast(0L)) } ?: "00:00:00"
    Stat("Session", dur)
}

/** Données échangées (envoi + réception). */
@Composable
private fun TrafficStat() {
    val t by TunnelVpnService.traffic.collectAsState()
    // Shows the total of sent and received bytes for the tunnel's traffic counters.
    Stat("Données", fmtBytes(t.upBytes + t.downBytes))
}

/** Ligne d'état live (vitesse + latence du tunnel) quand on est connecté. */
@Composable
private fun RateLine() {
    val r by TunnelVpnService.rate.collectAsState()
    val ping by TunnelVpnService.pingStat.collectAsState()
    // The latency part is added only when the ping statistic has a positive value, so a missing or
    // failed measurement just hides it.
    val text = "Réception VPN ${fmtRate(r.downBps)} · Envoi ${fmtRate(r.upBps)}" +
        if (ping.ms > 0) " · ${ping.ms} ms (±${ping.jitter})" else ""
    Text(text, style = MaterialTheme.typography.bodySmall, color = Kala.textDim, textAlign = TextAlign.Center)
}

/**
 * Rate text uses the same formatting as the service's rate meter, so speeds read the same
 * everywhere.
 */
private fun fmtRate(bps: Long): String = DisplayRateMeter.format(bps)

/**
 * Two-line label and value cell used by the session and traffic stats in the info dialog.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Kala.textDim)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

/** The kill-switch stop button: during an automatic recovery it also cancels that recovery. */
private fun killSwitchLabel(protectedRecovery: Boolean): String =
    if (protectedRecovery) "Arrêter la reconnexion et le VPN" else "Arrêter le VPN et débloquer Internet"
