/*
 * Shows a read-only summary of locally queued usage entries, but only while the tunnel service is
 * stopped. A button reads all entries from shared preferences and hands them, with the active
 * account, to PendingUsageAudit.summarize, which asks app.api.isManagerSession about each binding.
 * The result is held in local state tied to the account and is cleared as soon as the tunnel
 * starts.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.net.PendingUsageAudit
import com.torbeza.vpn.service.TunnelVpnService

@Composable
fun PendingUsageDiagnostic() {
    val context = LocalContext.current
    val app = context.applicationContext as KalaApp
    val account = app.auth.activeUser
    val serviceRunning by TunnelVpnService.serviceRunning.collectAsState()
    // Keyed on account, so when the active user changes the summary resets to null and one
    // account's reading never appears under another.
    var summary by remember(account) { mutableStateOf<PendingUsageAudit.Summary?>(null) }

    // Drop the last reading as soon as the tunnel starts.
    LaunchedEffect(serviceRunning) {
        if (serviceRunning) summary = null
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        OutlinedButton(
            onClick = {
                if (!TunnelVpnService.serviceRunning.value && app.auth.activeUser == account) {
                    val entries = app.getSharedPreferences("kala_pending_usage_v2", Context.MODE_PRIVATE).all
                    // The callback decides for each binding whether it belongs to a manager
                    // session of this account.
                    summary = PendingUsageAudit.summarize(entries, account) { binding ->
                        app.api.isManagerSession(account, binding)
                    }
                }
            },
            enabled = !serviceRunning && account.isNotBlank(),
        ) { Text("Lire la file d'attente") }

        // This is gated on serviceRunning as well, so a stale summary stays hidden between the
        // tunnel starting and the effect clearing it.
        if (!serviceRunning) summary?.let { value ->
            Text("En attente : ${value.total} · terminaux : ${value.terminal} · à rattacher : ${value.bootstrap} · illisibles : ${value.unreadable}")
            Text("Lecture seule. Ne pas effacer les données.", color = Kala.textDim)
        }
    }
}
