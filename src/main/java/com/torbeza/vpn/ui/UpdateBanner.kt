/*
 * Shows a banner offering a newer release while this screen is composed, and drives its download
 * and install. A producer coroutine calls Updater.checkDetailed in a loop and wakes early when
 * UpdateWatch reports a network change; it publishes only reliable results into info. The text,
 * button and progress bar all read the shared Updater.state flow. An effect installs a downloaded
 * file once it appears, but only while the app is at least started.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import com.torbeza.vpn.update.UpdateWatch
import com.torbeza.vpn.update.Updater
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun UpdateBanner(modifier: Modifier = Modifier, accountKey: String = "") {
    val context = LocalContext.current
    val vpnState by TunnelVpnService.state.collectAsState()
    val connected = vpnState == VpnState.CONNECTED
    val info by produceStateStarted<Updater.Info?>(initialValue = null, connected, accountKey) {
        coroutineScope {
            // A conflated channel holds at most one pending wake-up, so a burst of network changes
            // collapses into one early recheck, and trySend never suspends the collector.
            val events = Channel<Unit>(Channel.CONFLATED)
            val watcher = launch {
                UpdateWatch.networkChanges(context).collect { events.trySend(Unit) }
            }
            try {
                if (connected) delay(1_500)
                var unreliableChecks = 0
                while (isActive) {
                    // Drains wake-ups that arrived during the last check, so a stale event cannot
                    // cut the next wait short.
                    while (events.tryReceive().isSuccess) Unit
                    val check = Updater.checkDetailed(context)
                    // Unreliable results keep the last known info, so a failed check never hides
                    // the banner.
                    if (check.reliable) value = check.info
                    // Counts consecutive unreliable checks for nextDelay, capped at 5; three
                    // failures then a success give 1, 2, 3, 0.
                    unreliableChecks = if (check.reliable) 0 else (unreliableChecks + 1).coerceAtMost(5)
                    // withTimeoutOrNull yields null on timeout, so delayed is true only when a
                    // network event ended the wait early.
                    val delayed = withTimeoutOrNull(
                        UpdateWatch.nextDelay(check.reliable, check.privateChannel, unreliableChecks)
                    ) {
                        events.receive()
                        true
                    } == true
                    // After a network change, waits 500 ms and clears the failure count before
                    // checking again.
                    if (delayed) {
                        delay(500)
                        unreliableChecks = 0
                    }
                }
            } finally {
                // Runs whether the loop ends by cancellation or by an exception from
                // checkDetailed, so the listener never outlives the loop.
                watcher.cancel()
                events.close()
            }
        }
    }
    val updater by Updater.state.collectAsState()
    // Returns before emitting anything, so the banner takes no space until a release is known.
    val release = info ?: return

    val owner = LocalLifecycleOwner.current.lifecycle
    // Re-runs whenever the file changes; a null file does nothing.
    LaunchedEffect(updater.file) {
        val downloaded = updater.file ?: return@LaunchedEffect
        // APK prêt et utilisateur encore sur l'app → installer.
        // Hors de l'app : le tap « Installer » suffira.
        if (owner.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Updater.install(context, downloaded)
        }
    }

    KalaCard(modifier.fillMaxWidth(), highlight = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Nouvelle version ${release.versionName}", fontWeight = FontWeight.SemiBold)
                Text(
                    updater.note ?: if (updater.progress != null) {
                        "Téléchargement en cours : vous pouvez quitter cet écran ou l'application."
                    } else {
                        "Mise à jour sans désinstaller : vos réglages sont conservés."
                    },
                    color = Kala.textDim,
                    fontSize = 12.sp,
                )
            }
            // Installs an already downloaded file, otherwise starts downloading this release; it
            // is disabled while a download is in progress.
            Button(
                onClick = { updater.file?.let { Updater.install(context, it) } ?: Updater.start(context, release) },
                enabled = updater.progress == null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Kala.gold,
                    contentColor = Kala.navy,
                ),
            ) { Text(if (updater.file != null) "Installer" else "Mettre à jour") }
        }
        // The progress value is passed straight through as the indicator's fraction, which covers
        // 0 to 1.
        updater.progress?.let {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { it },
                modifier = Modifier.fillMaxWidth(),
                color = Kala.gold,
            )
        }
    }
}
