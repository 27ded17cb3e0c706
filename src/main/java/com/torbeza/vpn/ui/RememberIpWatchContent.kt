/*
 * Renders the settings card for automatic airplane-mode IP watching and the manual search button,
 * reading and writing the caller's MutableState holders so each change recomposes this content.
 * The watch switch and the interval slider save their values to SharedPreferences under
 * IP_AUTO_WATCH and IP_CHANGE_INTERVAL_SECONDS, and the switch keeps the gate in step. A manual
 * search runs in a fixed order: restore the 4G/3G preference, check for a pending airplane
 * restore, confirm and open the assistant voice command, then start the tunnel. stopRequested is
 * the shared cancellation flag: stop actions set it, and the running search polls it through
 * isCancelled.
 */
package com.torbeza.vpn.ui

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import com.torbeza.vpn.radio.AirplaneAssistant
import com.torbeza.vpn.radio.IpAutoWatchGate
import com.torbeza.vpn.radio.NativeRadio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content for the automatic airplane-mode IP watch.
@Composable
internal fun ColumnScope.RememberIpWatchContent(
    matched: Boolean,
    ranges: List<String>,
    invalid: List<String>,
    autoEnabled: MutableState<Boolean>,
    autoGate: IpAutoWatchGate,
    preferences: SharedPreferences,
    autoRun: MutableState<Boolean>,
    stopRequested: MutableState<Boolean>,
    notice: MutableState<String>,
    running: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    ctx: Context,
    seconds: MutableState<Int>,
    selected: MutableState<Boolean>,
    voiceCommand: MutableState<Boolean>,
    assistant: AirplaneAssistant,
    airplaneOn: MutableState<Boolean>,
    recovery: MutableState<Boolean>,
    radioPending: MutableState<Boolean>,
    scope: CoroutineScope,
    nativeRadio: NativeRadio,
    lifecycle: Lifecycle,
    current: MutableState<String>,
    prefixes: MutableState<String>,
    log: MutableState<List<String>>,
) {
    Text(
        "Mode avion automatique",
        color = Kala.ink,
        fontWeight = FontWeight.SemiBold,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Surveillance IP intelligente",
                color = Kala.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Autoriser durablement la surveillance. Recherche uniquement au premier plan, écran déverrouillé et assistant Android autorisé, même avec KalaVPN actif. Peut interrompre temporairement le VPN, les appels et les données. Désactivez ici pour retirer votre accord.",
                color = Kala.textDim,
                fontSize = 12.sp,
            )
        }
        // Turning the switch on saves the consent and enables the gate. Turning it off also clears
        // autoRun and raises stopRequested, so any search in progress is asked to stop. The gate,
        // the saved preference and autoEnabled are updated together so they agree after every
        // toggle. An enabled switch can always be turned off, but turning it on needs an idle,
        // ready state with at least one range and no invalid entries.
        Switch(
            checked = autoEnabled.value,
            onCheckedChange = { value ->
                autoGate.setEnabled(value)
                preferences.edit {
                    putBoolean(
                        com.torbeza.vpn.radio.IP_AUTO_WATCH,
                        value,
                    )
                }
                autoEnabled.value = value
                if (!value) {
                    autoRun.value = false
                    stopRequested.value = true
                    notice.value = "KalaVPN ne lancera plus de recherche"
                }
            },
            enabled = autoEnabled.value ||
                (!running.value &&
                !restoring.value &&
                ready.value &&
                invalid.isEmpty() &&
                ranges.isNotEmpty()),
        )
    }
    // The status line depends on both readiness and rememberIpWatchScreenSafe(ctx); if either is
    // false, the consent stays saved but the text reports the search as suspended.
    if (autoEnabled.value) Text(
        if (ready.value && rememberIpWatchScreenSafe(ctx))
            "Surveillance active · une recherche par épisode incompatible. Si la limite est atteinte, désactivez puis réactivez pour réessayer."
        else "Surveillance autorisée · recherche suspendue par les conditions Android.",
        color = Kala.textDim, fontSize = 12.sp,
    )
    Text("Intervalle : ${seconds.value} secondes", color = Kala.ink,
        fontWeight = FontWeight.Medium)
    // With valueRange 2..30 and steps = 27, the slider has 29 stops, one per whole second. toInt
    // truncates and coerceIn keeps the value in 2..30, so a drag to 7.0 stores 7. Each change is
    // written at once, and the slider is locked while a search runs.
    Slider(
        value = seconds.value.toFloat(),
        onValueChange = { value ->
            seconds.value = value.toInt().coerceIn(2, 30)
            preferences.edit { putInt(
                com.torbeza.vpn.radio.IP_CHANGE_INTERVAL_SECONDS,
                seconds.value,
            ) }
        },
        enabled = !running.value,
        valueRange = 2f..30f,
        steps = 27,
    )
    Text(
        "Aucune application supplémentaire. Le mode avion nécessite le choix de KalaVPN comme assistant Android, à la place de l’assistant actuel. Aucun micro ni contenu d’écran collecté. La recherche interrompt temporairement les appels et données.",
        color = Kala.textDim,
        fontSize = 12.sp,
    )
    // Shown only while the assistant is not ready. The heading checks selected first and
    // voiceCommand second, so an unselected assistant is reported even if the command is also
    // missing.
    if (!ready.value) {
        Text(
            if (!selected.value) "Assistant Android à autoriser"
            else if (!voiceCommand.value) "Commande mode avion non disponible sur ce téléphone"
            else "Assistant sélectionné · service en attente",
            color = Kala.gold,
            fontSize = 12.sp,
        )
        OutlinedButton(
            onClick = {
                launchRemoteFallback(
                    ctx,
                    assistant.assistantSettingsIntent(),
                ) { message -> notice.value = message }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running.value,
        ) { Text("1. Ouvrir les réglages 'Application d'assistance numérique'") }
        // On API 33 (TIRAMISU) and above, the role request for ROLE_ASSISTANT is used; older
        // releases open the voice input settings screen instead. Both paths go through
        // launchRemoteFallback, whose messages are written to notice.
        OutlinedButton(
            onClick = {
                val manager = ctx.getSystemService(Context.ROLE_SERVICE)
                    as RoleManager
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
                } else Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
                launchRemoteFallback(ctx, intent) { message -> notice.value = message }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running.value,
        ) { Text("2. Sélectionner KalaVPN si Android le propose") }
    }
    // Warns whenever airplane mode is on while no search runs. The recovery flag switches the
    // wording to the case where an earlier search may have left airplane mode on.
    if (airplaneOn.value && !running.value) {
        Text(
            if (recovery.value)
                "Une recherche précédente a pu laisser le mode avion actif."
            else "Le mode avion est actif.",
            color = Kala.gold,
        )
        OutlinedButton(
            onClick = {
                KalaVpnService.restoreAirplaneCommand(ctx)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
        ) { Text("Restauration sécurisée en cours") }
    }
    // Appears only when a radio preference change is still pending and no search is running.
    if (radioPending.value && !running.value) {
        Text(
            "Préférence 4G/3G conservée. La restauration peut changer l’IP.",
            color = Kala.gold,
            fontSize = 12.sp,
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    // restoring is raised around the suspending restore call. Meanwhile this
                    // button and the main button stay disabled, and the switch cannot be turned
                    // on.
                    restoring.value = true
                    val restored = nativeRadio.restore()
                    restoring.value = false
                    // Only a real rollback stops the keep-alive service and clears radioPending;
                    // otherwise the pending state and this button remain.
                    if (restored.rolledBack) {
                        RadioKeepAliveService.stop(ctx)
                        radioPending.value = false
                        notice.value = "Préférence 4G/3G restaurée"
                    } else {
                        notice.value = "Préférence 4G/3G toujours conservée"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !restoring.value,
        ) { Text("Restaurer maintenant les réseaux 4G/3G") }
    }
    // Doubles as a stop button: while a search runs or an automatic run is armed, a press only
    // requests cancellation and returns. The button is off once a stop is requested or a restore
    // is running. Otherwise a running search can always be stopped, while a new one needs no
    // match, airplane mode off, readiness, ranges and no invalid entries.
    Button(
        onClick = {
            if (running.value || autoRun.value) {
                stopRequested.value = true
                autoRun.value = false
                // Stopping also withdraws the saved watch consent, keeping the gate, the saved
                // preference and the switch state consistent, as the switch handler does.
                if (autoEnabled.value) {
                    autoGate.setEnabled(false)
                    preferences.edit {
                        putBoolean(
                            com.torbeza.vpn.radio.IP_AUTO_WATCH,
                            false,
                        )
                    }
                    autoEnabled.value = false
                }
                notice.value = "Arrêt de la recherche demandé"
                return@Button
            }
            lifecycle.coroutineScope.launch {
                restoring.value = true
                val restored = nativeRadio.restore()
                restoring.value = false
                // The 4G/3G preference is restored first. If the resulting action forbids a
                // launch, the search is blocked, and the notice says whether the rollback at least
                // succeeded.
                if (!restored.action.isLaunchAllowed) {
                    notice.value = if (restored.rolledBack) {
                        RadioKeepAliveService.stop(ctx)
                        "Préférence 4G/3G restaurée avant la recherche"
                    } else {
                        "Restauration 4G/3G impossible : recherche bloquée"
                    }
                    return@launch
                }
                // A pending airplane restore is stored in recovery, so the warning text above
                // changes. When the voice command check fails, this pending restore replaces the
                // command's own message.
                val initialRecovery = KalaVpnService.airplaneRestorePending(ctx)
                recovery.value = initialRecovery
                // The argument tells ensureVoiceCommand whether this screen's lifecycle is
                // currently RESUMED.
                val method = assistant.ensureVoiceCommand(
                    lifecycle.currentState == Lifecycle.State.RESUMED,
                )
                if (!method.isLaunchAllowed) {
                    notice.value = if (initialRecovery) {
                        "Recherche bloquée · restauration du mode avion requise"
                    } else method.message()
                    return@launch
                }
                val opened = assistant.openVoiceCommand()
                if (opened is com.torbeza.vpn.radio.LaunchResult.Blocked) {
                    notice.value = opened.message()
                    return@launch
                }
                // stopRequested is cleared just before starting because the tunnel receives
                // stopRequested::value as isCancelled, and a leftover true would read as a
                // cancellation.
                stopRequested.value = false
                autoRun.value = false
                // Progress messages go to notice and are added to the front of the log, which
                // keeps the 60 newest entries, newest first. The reset and stop callbacks set
                // recovery, so the airplane warning shows whether a reset is still needed.
                com.torbeza.vpn.radio.IpChangeLab.startTunnel(
                    ctx = ctx,
                    rawServers = current.value,
                    rawPrefixes = prefixes.value,
                    mode = com.torbeza.vpn.radio.IP_MODE_ROTATE_SERVER_REGION,
                    launchReason = "manual_airplane",
                    onProgress = { message ->
                        notice.value = message
                        log.value = (listOf(message) + log.value).take(60)
                    },
                    onResetRequired = { _, message ->
                        notice.value = message
                        recovery.value = true
                    },
                    onStopNotice = { message, resetRequired ->
                        notice.value = message
                        recovery.value = resetRequired
                    },
                    isCancelled = stopRequested::value,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !stopRequested.value &&
            !restoring.value &&
            (running.value ||
            (!matched &&
            !airplaneOn.value &&
            ready.value &&
            ranges.isNotEmpty() &&
            invalid.isEmpty())),
    ) {
        Text(
            if (running.value) "Arrêter la recherche" else "Lancer une recherche",
        )
    }
    // The notice line is hidden while the message is empty.
    if (notice.value.isNotEmpty()) Text(
        notice.value,
        color = Kala.ink,
        fontSize = 13.sp,
    )
}
