/*
 * Builds the Journal tab in Jetpack Compose and chooses at entry between an admin view and a
 * client view. The admin view polls EventLog every 3 s and reads recent app exits from Diagnostics
 * once. It stacks titled sections in one scrolling column: an on-demand path test while connected,
 * the pending usage diagnostic, events, exits and the last technical message. The client view
 * polls ClientJournal every 2 s and shows each event as a card in a lazy list. Both views share
 * JournalHeader and supply its copy, share and clear callbacks; clearing always goes through a
 * confirmation dialog, and the copied text is rebuilt from the same data shown on screen.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.local.ShareTools
import com.torbeza.vpn.net.Messages
import com.torbeza.vpn.service.ClientEvent
import com.torbeza.vpn.service.ClientJournal
import com.torbeza.vpn.service.Diagnostics
import com.torbeza.vpn.service.EventKind
import com.torbeza.vpn.service.EventLog
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val timeFmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

/**
 * Rubrique Journal — une seule, partagée entre admin et client, différenciée
 * par ce que la personne a le droit de voir.
 *
 * Admin : le diagnostic (VPN connecté), les événements, les dernières
 * fermetures de l'application, le dernier incident technique.
 * Client : ses propres événements.
 */
@Composable
fun JournalScreen(admin: Boolean = false) {
    // Returns before any remembered state is created, so the client path never starts the admin
    // polling loop or reads exit records.
    if (!admin) { ClientJournalScreen(); return }
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // This scope is tied to the composition, so a path test still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Collected as state so the diagnostic section appears and disappears as the tunnel state
    // changes.
    val state by TunnelVpnService.state.collectAsState()
    var pingResult by remember { mutableStateOf<String?>(null) }
    var pinging by remember { mutableStateOf(false) }
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    // Switches the header's copy glyph to a check mark; it stays true after a copy until the clear
    // dialog is confirmed.
    val incidentsCopiedState = remember { mutableStateOf(false) }
    var incidentsCopied by incidentsCopiedState
    // Journal relu toutes les 3 s.
    val journal by produceStateStarted(EventLog.text(300)) {
        // Loops for as long as the screen is composed. Assigning only when the text differs avoids
        // a needless recomposition every 3 s. Because the value refreshes only here, a clear or a
        // new event shows up at most about 3 s later.
        while (true) {
            val t = EventLog.text(300)
            if (t != value) value = t
            delay(3000)
        }
    }
    // Dernières fermetures Android, relues au moment où l'écran s'affiche.
    val exits = remember {
        // Read once while this screen stays composed, so exits recorded after it opens are not
        // shown until the screen is entered again.
        Diagnostics.recentExits(ctx, 5)
    }
    val exitFmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.US) }
    // Rebuilt on every recomposition from the remembered exits, one line per record as time ·
    // label · detail. The same strings feed both the display and the copied or shared text.
    val exitLines = exits.map { e ->
        "${exitFmt.format(Date(e.timeMs))} · ${e.label} · ${e.detail}"
    }

    // The whole admin page scrolls as one column, which is why every section uses plain Text and
    // Column rather than lazy lists.
    Column(
        Modifier.fillMaxSize().background(Kala.bg)
            .verticalScroll(rememberScrollState()).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The actions stay enabled even when the journal is empty. Copy and share both rebuild the
        // text at tap time from the current journal and exit lines.
        JournalHeader(
            copied = incidentsCopied,
            enabled = true,
            onCopy = {
                clipboard.setText(AnnotatedString(fullText(exitLines, journal)))
                incidentsCopied = true
            },
            onShare = { ShareTools.shareText(ctx, fullText(exitLines, journal)) },
            onClear = { confirmClear = true }
        )

        // 1) Diagnostic, seulement quand le VPN est connecté.
        if (state == VpnState.CONNECTED) {
            // Shown only while state is CONNECTED. The last pingResult is kept in remember, so it
            // reappears if the tunnel reconnects while the screen stays open.
            JournalSection(title = "Diagnostic") {
                Text(
                    "À utiliser quand Internet ne marche plus alors que le VPN est connecté.",
                    color = Kala.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                // Setting pinging before the launch disables the button at once, so a second tap
                // cannot start an overlapping test.
                Button(
                    onClick = {
                        pinging = true
                        scope.launch {
                            pingResult = Diagnostics.pathTest()
                            pinging = false
                        }
                    },
                    enabled = !pinging,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Kala.gold, contentColor = Kala.navy
                    ),
                    shape = Kala.cardShape,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(if (pinging) "Test en cours…" else "Tester") }
                // Appears only after the first test completes. It keeps showing the previous
                // result while a new test runs, and the new result replaces it when pathTest
                // returns.
                pingResult?.let { JournalDetail(it) }
            }
        }

        // 2) Diagnostic d'usage en attente.
        PendingUsageDiagnostic()

        // 3) Événements.
        JournalSection(title = "Événements") {
            // A journal made only of whitespace counts as empty and shows the placeholder instead.
            JournalDetail(
                journal.ifBlank { "Aucun événement." }
            )
        }

        // 4) Dernières fermetures de l'application signalées par Android.
        if (exitLines.isNotEmpty()) {
            JournalSection(title = "Dernières fermetures de l'application") {
                Text(
                    "Android indique lui-même pourquoi il a fermé Kala vpn :",
                    color = Kala.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                exitLines.forEach { JournalDetail(it) }
                // Calling first() cannot fail here, because exitLines is mapped one-to-one from
                // exits and was just checked to be non-empty. Only the first record's advice is
                // shown.
                JournalDetail("Conseil : ${exits.first().advice}")
            }
        }

        // 5) Dernier incident technique.
        Messages.lastTechnical?.let { tech ->
            JournalSection(title = "Dernier incident technique") {
                JournalDetail(tech)
            }
        }
    }

    // Confirming empties EventLog only; the remembered exit list stays on screen. The events
    // section empties at the next 3 s poll, and incidentsCopied is reset so the copy glyph
    // returns.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Vider le journal") },
            text = { Text("Effacer définitivement l'historique des clients ?") },
            confirmButton = {
                TextButton(onClick = ClearJournalAction(incidentsCopiedState, confirmClearState)) { Text("Vider", color = Kala.red) }
            },
            dismissButton = {
                TextButton(onClick = DismissClearDialog(confirmClearState)) { Text("Annuler") }
            }
        )
    }
}

/** Texte copié ou partagé : événements + incident technique + fermetures Android. */
private fun fullText(exitLines: List<String>, journal: String): String = buildString {
    // Sections are joined by blank lines. With journal "A", technical message "T" and exit lines
    // L1 and L2, the result is "A\n\nT\n\nFermetures :\nL1\nL2". With neither extra, the result is
    // the journal alone.
    append(journal)
    Messages.lastTechnical?.let { append("\n\n").append(it) }
    if (exitLines.isNotEmpty()) {
        append("\n\nFermetures :\n")
        append(exitLines.joinToString("\n"))
    }
}

/**
 * En-tête commun des journaux : titre + actions (copier · partager · vider).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun JournalHeader(
    copied: Boolean,
    enabled: Boolean,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onClear: () -> Unit
) {
    // The weighted title takes the leftover width, so the three icon buttons stay pinned to the
    // right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Journal", color = Kala.ink,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onCopy, enabled = enabled) {
            // The disabled state is shown by dimming to 38 % alpha, the same as the share and
            // clear icons.
            val tint = if (enabled) Kala.textDim else Kala.textDim.copy(alpha = 0.38f)
            if (copied) {
                Icon(Icons.Filled.Check, contentDescription = "Copié", tint = Kala.gold)
            } else {
                // The copy glyph is drawn by hand rather than taken from the icon set, and the
                // Canvas is hidden from accessibility services.
                Canvas(
                    Modifier.size(24.dp).semantics { invisibleToUser() }
                ) {
                    // Deux carrés décalés : le pictogramme « copier ».
                    val stroke = 2.dp.toPx()
                    // Each square's side is 60 % of the smaller canvas side. At 24 dp that is 14.4
                    // dp, so the back square starts at 24 − 14.4 − 2 = 7.6 dp on both axes and the
                    // front square at 2 dp, which gives a 5.6 dp diagonal offset.
                    val side = size.minDimension * 0.6f
                    val corner = CornerRadius(2.dp.toPx())
                    drawRoundRect(
                        tint,
                        topLeft = Offset(size.width - side - stroke, size.height - side - stroke),
                        size = Size(side, side),
                        cornerRadius = corner,
                        style = Stroke(stroke)
                    )
                    // Drawn second, so where the outlines cross this square's stroke is painted
                    // over the first one.
                    drawRoundRect(
                        tint,
                        topLeft = Offset(stroke, stroke),
                        size = Size(side, side),
                        cornerRadius = corner,
                        style = Stroke(stroke)
                    )
                }
            }
        }
        IconButton(onClick = onShare, enabled = enabled) {
            Icon(
                Icons.Filled.Share,
                contentDescription = "Partager le journal",
                tint = if (enabled) Kala.textDim
                else Kala.textDim.copy(alpha = 0.38f)
            )
        }
        // Unlike the other icons, the enabled tint here is red; when disabled it falls back to the
        // same dimmed grey.
        IconButton(onClick = onClear, enabled = enabled) {
            Icon(
                Icons.Filled.Delete,
                contentDescription = "Vider le journal",
                tint = if (enabled) Kala.red
                else Kala.textDim.copy(alpha = 0.38f)
            )
        }
    }
}

/** Section titrée du journal admin, précédée d'un séparateur. */
@Composable
private fun JournalSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The divider sits inside each section, above its title, so every section, including the
    // first, is separated from whatever comes before it.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider(color = Kala.cardBorder)
        Text(title, color = Kala.textDim, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/** Texte de détail, en petit avec un interligne resserré. */
@Composable
private fun JournalDetail(text: String, modifier: Modifier = Modifier) {
    // The optional modifier is passed straight through, and every caller here uses the default.
    Text(
        text,
        modifier = modifier,
        color = Kala.ink,
        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 16.sp)
    )
}

/** Couleur d'un type d'événement — mêmes teintes côté admin et client. */
private fun kindColor(k: EventKind): Color = when (k) {
    // Both when expressions are exhaustive over EventKind, so adding a kind stops compilation
    // until a colour and a label are given for it.
    EventKind.SUCCESS -> Kala.green
    EventKind.INFO -> Kala.textDim
    EventKind.WARNING -> Kala.gold
    EventKind.ERROR -> Kala.red
}

private fun kindLabel(k: EventKind): String = when (k) {
    EventKind.SUCCESS -> "RÉUSSI"
    EventKind.INFO -> "INFO"
    EventKind.WARNING -> "ATTENTION"
    EventKind.ERROR -> "ERREUR"
}

/**
 * Journal du client — ses propres événements, relus toutes les 2 s.
 */
@Composable
private fun ClientJournalScreen() {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var confirmClear by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // Same polling pattern as the admin log, but every 2 s. The list is reassigned only when ==
    // reports a difference from the current value.
    val events by produceStateStarted(ClientJournal.list()) {
        while (true) {
            val l = ClientJournal.list()
            if (l != value) value = l
            delay(2000)
        }
    }

    // Unlike the admin page, this column does not scroll. The LazyColumn below gets the remaining
    // height through weight(1f), because a lazy list needs a bounded height and cannot sit inside
    // a vertically scrolling parent.
    Column(
        Modifier.fillMaxSize().background(Kala.bg).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The actions are disabled while the list is empty, so there is nothing to copy, share or
        // clear.
        JournalHeader(
            copied = copied,
            enabled = events.isNotEmpty(),
            onCopy = {
                clipboard.setText(AnnotatedString(clientJournalText(events)))
                copied = true
            },
            onShare = { ShareTools.shareText(ctx, clientJournalText(events)) },
            onClear = { confirmClear = true }
        )
        HorizontalDivider(color = Kala.cardBorder)

        // Until the first poll returns events, the empty case shows a fixed placeholder instead of
        // the list.
        if (events.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Aucun événement pour le moment.", color = Kala.ink,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Les connexions, déconnexions et incidents importants apparaîtront ici.",
                    color = Kala.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // No key is given, so items are identified only by their position in the polled
                // list.
                items(events.size) { i ->
                    val e = events[i]
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                kindLabel(e.kind),
                                color = kindColor(e.kind),
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1
                            )
                            Spacer(Modifier.height(4.dp))
                            // Long messages are cut after three lines with an ellipsis on the
                            // card, but the copied and shared text keeps them whole.
                            Text(
                                e.message, color = Kala.ink, maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                "${e.day} · ${e.time}",
                                color = Kala.textDim,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirming clears ClientJournal only. The cards disappear at the next 2 s poll, and copied
    // is reset so the header shows the copy glyph again.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Vider le journal") },
            text = {
                Text(
                    "Effacer cette liste n'a pas d'impact sur le compte. " +
                        "L'effacement définitif de l'historique se fait côté administrateur."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    ClientJournal.clear()
                    copied = false
                    confirmClear = false
                }) { Text("Vider") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Annuler") }
            }
        )
    }
}

/**
 * One line per event in list order, such as "ERREUR — day time — message", using the same labels
 * as the cards.
 */
private fun clientJournalText(events: List<ClientEvent>): String =
    events.joinToString("\n") { "${kindLabel(it.kind)} — ${it.day} ${it.time} — ${it.message}" }
