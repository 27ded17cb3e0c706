/*
 * Renders the settings card for automatic airplane-mode IP watching and the manual search button,
 * reading and writing the caller's MutableState holders so each change recomposes this content.
 * The watch switch (AutoWatchToggle) and the interval slider (SecondsSliderChange) save their
 * values to the caller's SharedPreferences, and the switch keeps the gate in step. The main button
 * (IpWatchToggleOnClick) starts a search or asks the running one to stop. stopRequested is the
 * shared cancellation flag: stop actions set it, and the running search polls it.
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
            onCheckedChange = AutoWatchToggle(autoGate, preferences, autoEnabled, autoRun, stopRequested, notice),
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
        onValueChange = SecondsSliderChange(preferences, seconds),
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
            onClick = AssistantSettingsAction(assistant, ctx, notice),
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
            onClick = { scope.launch { ipWatchRestored(assistant, ctx) } },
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
            onClick = RestoreRadioOnClick(scope, restoring, nativeRadio, ctx, radioPending, notice),
            modifier = Modifier.fillMaxWidth(),
            enabled = !restoring.value,
        ) { Text("Restaurer maintenant les réseaux 4G/3G") }
    }
    // Doubles as a stop button: while a search runs or an automatic run is armed, a press only
    // requests cancellation and returns. The button is off once a stop is requested or a restore
    // is running. Otherwise a running search can always be stopped, while a new one needs no
    // match, airplane mode off, readiness, ranges and no invalid entries.
    Button(
        onClick = IpWatchToggleOnClick(
            running, autoEnabled, preferences, autoGate, autoRun, stopRequested, assistant, ctx, restoring,
            nativeRadio, lifecycle, recovery, notice, current, prefixes, log,
        ),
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
