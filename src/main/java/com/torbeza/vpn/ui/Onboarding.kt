/*
 * A four-step onboarding dialog that explains the connection modes, helps the user grant VPN
 * consent and lift battery optimization, then points to the log and support. A single step counter
 * picks the title, fills the progress dots and chooses the body content; the Next and Back buttons
 * move it. Two remembered flags mirror system status. vpnOk comes from VpnService.prepare and
 * battOk from PowerManager; both are seeded at first composition and re-read whenever the step
 * changes. The caller's onClose runs only from Skip or Finish.
 */
package com.torbeza.vpn.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Petit guide de démarrage (relançable). Explique le mode actif,
 *  aide à autoriser le VPN et la batterie, et où trouver le journal. */
@Composable
fun OnboardingDialog(onClose: () -> Unit) {
    // The context serves the consent check, the power service lookup and starting the battery
    // settings screen.
    val ctx = LocalContext.current
    // Valid values are 0 to 3, and 3 is the final page handled by the else branch. Plain remember
    // keeps the step across recompositions but not across a configuration change.
    var step by remember { mutableIntStateOf(0) }
    // VpnService.prepare returns null once consent is already granted, or else an Intent for the
    // system consent screen.
    var vpnOk by remember { mutableStateOf(VpnService.prepare(ctx) == null) }
    // A non-OK result still counts as granted if a fresh prepare call now returns null.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vpnOk = it.resultCode == Activity.RESULT_OK || VpnService.prepare(ctx) == null
    }
    // This same service is queried again in the effect below, so the battery status can refresh
    // when the step changes.
    val pm = ctx.getSystemService(PowerManager::class.java)
    // True means the app is already exempt from battery optimization, so step 2 shows a
    // confirmation instead of a button.
    var battOk by remember { mutableStateOf(pm.isIgnoringBatteryOptimizations(ctx.packageName)) }

    // The empty dismiss handler keeps an outside tap or back press from closing the dialog.
    AlertDialog(
        onDismissRequest = {},
        title = {
            Column(horizontalAlignment = Alignment.Start) {
                // Titles are indexed by step, so this list must keep four entries, one per value
                // from 0 to 3.
                Text(listOf("Bienvenue sur Kala vpn", "Autoriser le VPN", "Garder Kala vpn actif", "Vous êtes prêt")[step],
                    style = MaterialTheme.typography.titleLarge)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A dot is gold when its index is at or below the step. For example, step 1
                    // fills dots 0 and 1 and leaves two bordered dots.
                    repeat(4) { i ->
                        Box(Modifier.size(8.dp)
                            .background(if (i <= step) Kala.gold else Kala.cardBorder, CircleShape))
                    }
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Only 0, 1 and 2 are matched explicitly, and any other value shows the closing
                // page.
                when (step) {
                    0 -> {
                        Text("Sur l'écran d'accueil, le serveur choisi s'affiche sous le bouton de connexion.")
                        Text("• AUTO : un serveur fourni avec votre compte.\n" +
                                "• MANUEL : une configuration que vous avez ajoutée (onglet Configs).", color = Kala.textDim, fontSize = 12.sp)
                        Text("Pour vous connecter, il suffit d'appuyer sur le grand bouton rond.")
                    }
                    1 -> {
                        Text("La première fois, Android demande l'autorisation de créer une connexion VPN. C'est normal : appuyez sur « OK ».")
                        // The button calls prepare again at click time. If consent already exists,
                        // it sets the flag directly without launching the system screen.
                        if (vpnOk) Text("L’autorisation est déjà accordée.", color = Kala.green, fontWeight = FontWeight.SemiBold)
                        else Button(onClick = {
                            val i = VpnService.prepare(ctx)
                            if (i == null) vpnOk = true else vpnLauncher.launch(i)
                        }) { Text("Autoriser le VPN") }
                    }
                    2 -> {
                        Text("Certains téléphones ferment les applications en arrière-plan pour économiser la batterie. Pour que le VPN reste connecté, retirez la limite de batterie de Kala vpn.")
                        // This flag is not updated by returning from settings. It refreshes only
                        // when the step changes or the dialog is recomposed from scratch.
                        if (battOk) Text("La batterie n’est pas limitée pour Kala vpn.", color = Kala.green, fontWeight = FontWeight.SemiBold)
                        else Button(onClick = {
                            runCatching {
                                // runCatching swallows any failure to start this screen. The
                                // package URI targets this app, and NEW_TASK allows starting from
                                // a context that may not be an Activity.
                                ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }) { Text("Retirer la limite de batterie") }
                        Text("Sur Xiaomi, Samsung, Huawei…, d'autres réglages existent : voir Plus › Rester connecté.",
                            color = Kala.textDim, fontSize = 12.sp)
                    }
                    else -> {
                        Text("Tout est en place. Choisissez un serveur sur l'accueil et appuyez sur le bouton pour vous connecter.")
                        Text("En cas de souci : onglet Journal pour voir ce qui se passe, et Plus › Support pour nous écrire sur WhatsApp. " +
                                "Plus › Guide de démarrage rouvre ces explications.", color = Kala.textDim, fontSize = 12.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (step < 3) step++ else onClose() }) {
                // On the last step the confirm button turns into Finish and calls onClose instead
                // of advancing.
                Text(if (step < 3) "Suivant" else "Terminer", color = Kala.gold, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            Row {
                // Back is hidden on step 0, so the counter never drops below zero.
                if (step > 0) TextButton(onClick = { step-- }) { Text("Précédent") }
                // Skip is hidden on the last step, where Finish already closes the dialog.
                if (step < 3) TextButton(onClick = onClose) { Text("Passer") }
            }
        },
    )
    // Re-vérifie les statuts quand l'étape change.
    LaunchedEffect(step) {
        // Keyed on step, this runs at first composition and on every Next or Back. Granting
        // permissions in system screens is therefore picked up on the next navigation.
        battOk = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        vpnOk = VpnService.prepare(ctx) == null
    }
}
