/*
 * Root's IP watch: the page that More shows among its tools, and the banner above every tab while
 * a search runs. A search cycles airplane mode through the app's voice assistant
 * (AirplaneAssistant) with RadioSearch.run, reading the mobile IPv4 between steps, until it falls
 * in the user's ranges, the cycles end, or it is stopped; TunnelVpnService.radioSearchActive is
 * true while it runs. The auto watch (IpAutoWatchGate) starts one search for an incompatible IP.
 */
package com.torbeza.vpn.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.telephony.SubscriptionManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.coroutineScope
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.radio.AirplaneAssistant
import com.torbeza.vpn.radio.IpAutoWatchGate
import com.torbeza.vpn.radio.NativeRadio
import com.torbeza.vpn.radio.RadioSearch
import com.torbeza.vpn.service.IpHunter
import com.torbeza.vpn.service.TunnelVpnService
import java.net.Inet4Address
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Name of the preferences file that both rememberIpWatch and start open. It holds the "seconds"
 * interval, the "restore_pending" marker and the auto-watch consent flag.
 */
private const val OPTIONS = "ip_watch_options"
/**
 * Preference key for the auto-watch consent. It is read once when the state is first created, and
 * disarm writes it back as false.
 */
private const val AUTO_WATCH = "smart_watch_enabled_v218"

@Composable
internal fun rememberIpWatch(): IpWatchUi {
    // The search reads its IP ranges from app.settings, so this cast throws if the application
    // object is not a KalaApp.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as KalaApp
    // Remembered so the same SharedPreferences instance is reused across recompositions rather
    // than fetched again each time.
    val preferences = remember { ctx.getSharedPreferences(OPTIONS, Context.MODE_PRIVATE) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val assistant = AirplaneAssistant
    val autoGate = remember { IpAutoWatchGate() }
    // Holds the user's ranges as raw text. Every reader parses it again at the moment of use, so
    // an edit takes effect on the next poll or search without any extra wiring.
    val prefixes = remember { mutableStateOf(app.settings.ipRanges) }
    // Null whenever the cellular network does not have exactly one IPv4 address, for example when
    // it has none, two, or is IPv6-only.
    val mobileIp = remember { mutableStateOf<String?>(null) }
    val current = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val log = remember { mutableStateOf<List<String>>(emptyList()) }
    val running = remember { mutableStateOf(false) }
    val restoring = remember { mutableStateOf(false) }
    val stopRequested = remember { mutableStateOf(false) }
    val autoEnabled = remember { mutableStateOf(preferences.getBoolean(AUTO_WATCH, false)) }
    val autoRun = remember { mutableStateOf(false) }
    // The stored interval is clamped to 2..30 seconds, so a stored 1 becomes 2 and a stored 45
    // becomes 30. start reads the preference again and clamps it the same way.
    val seconds = remember { mutableStateOf(preferences.getInt("seconds", 5).coerceIn(2, 30)) }
    val selected = remember { mutableStateOf(false) }
    val voiceCommand = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val airplaneOn = remember { mutableStateOf(false) }
    // Set by the mere presence of the "restore_pending" key, whatever value is stored under it.
    val recovery = remember { mutableStateOf(preferences.contains("restore_pending")) }
    // Read only once, when the state is first created; this loop does not refresh it.
    val radioPending = remember { mutableStateOf(NativeRadio.pending(ctx)) }
    val pageVisible = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once and disposed only when this composable leaves
    // the composition.
    DisposableEffect(Unit, IpWatchEffect)
    // Once a second: the assistant's readiness, airplane mode, the mobile IP, and the auto watch.
    LaunchedEffect(Unit) {
        // Loops until the LaunchedEffect coroutine is cancelled when the composable leaves. delay
        // is the cancellation point.
        while (true) {
            selected.value = assistant.selected(ctx)
            voiceCommand.value = assistant.systemCommandAvailable(ctx)
            ready.value = assistant.ready(ctx)
            airplaneOn.value = assistant.state(ctx)
            // singleOrNull means a network with two IPv4 addresses reports no IP at all, so the
            // auto watch never fires on an ambiguous address.
            mobileIp.value = rememberIpWatchMobileIps(ctx)?.singleOrNull()
            current.value = mobileIp.value.orEmpty()
            val ranges = IpHunter.parsePrefixes(prefixes.value)
            val ip = mobileIp.value
            // Short-circuiting means the gate is fed only while the auto watch is on and no search
            // runs. Its inputs are: readiness (assistant ready, screen on and unlocked, no invalid
            // range), the IP, whether that IP matches, and the current time.
            if (autoEnabled.value && !running.value && autoGate.observe(
                    ready.value && rememberIpWatchScreenSafe(ctx) && IpHunter.invalidPrefixes(prefixes.value).isEmpty(),
                    ip, ip != null && IpHunter.matches(ip, ranges), System.currentTimeMillis(),
                )
            ) {
                // Set before start so that IpWatchSearch.active treats this search as automatic.
                // start's finally block clears it again.
                autoRun.value = true
                // Returns at once if a search already runs. Otherwise it launches the search on
                // the lifecycle's scope, so this polling loop keeps ticking in the meantime.
                start(assistant, ctx, running, restoring, NativeRadio, lifecycle, autoEnabled, stopRequested, recovery, notice, current, prefixes, log, autoRun)
            }
            delay(1_000)
        }
    }
    // Remembered without keys, so IpWatchUi is built once. Its page and banner lambdas read the
    // state holders above, so they recompose whenever those values change.
    return remember {
        IpWatchUi(
            page = {
                DisposableEffect(Unit, IpWatchDisposableEffect(pageVisible, running, autoRun, stopRequested))
                val ranges = IpHunter.parsePrefixes(prefixes.value)
                val invalid = IpHunter.invalidPrefixes(prefixes.value)
                val matched = mobileIp.value?.let { IpHunter.matches(it, ranges) } == true
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // Each Content helper returns a lambda on ColumnScope, and it is invoked here
                    // with the Column's receiver.
                    IpWatchStatusContent(matched, mobileIp, stopRequested, running)(this)
                    IpWatchRangesContent(invalid, ranges, prefixes, running, app.settings, notice)(this)
                    RememberIpWatchContent(
                        matched, ranges, invalid, autoEnabled, autoGate, preferences, autoRun, stopRequested, notice,
                        running, restoring, ready, ctx, seconds, selected, voiceCommand, assistant, airplaneOn, recovery,
                        radioPending, scope, NativeRadio, lifecycle, current, prefixes, log,
                    )
                    // Only the 10 newest of the up to 60 kept log lines are shown.
                    log.value.take(10).forEach { Text(it, fontSize = 11.sp, color = Kala.textDim) }
                }
            },
            banner = {
                if (running.value) Text(
                    "Recherche d'IP mobile en cours · ${notice.value}",
                    Modifier.fillMaxWidth().padding(8.dp), color = Kala.gold, fontSize = 12.sp,
                )
            },
        )
    }
}

/** Whether a search may go on: not stopped, app in front, assistant chosen, screen usable, same SIM, auto run still allowed. */
internal object IpWatchSearch {
    /**
     * The conditions are checked in order and stop at the first false one. sub is the default data
     * subscription captured when the search started, so switching the data SIM mid-search ends it,
     * as does backgrounding the app or locking the screen.
     */
    fun active(
        sub: Int, assistant: AirplaneAssistant, ctx: Context, lifecycle: Lifecycle,
        stopRequested: MutableState<Boolean>, autoRun: MutableState<Boolean>, autoEnabled: MutableState<Boolean>,
    ): Boolean = !stopRequested.value && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
        assistant.selected(ctx) && rememberIpWatchScreenSafe(ctx) &&
        SubscriptionManager.getDefaultDataSubscriptionId() == sub &&
        rememberIpWatchAutoMayContinue(autoRun, autoEnabled, ctx)

    /** The mobile IPv4 now (one address, or none), logged when it changes. */
    fun readIp(
        last: Ref.ObjectRef<String?>, ctx: Context, current: MutableState<String?>, fmt: SimpleDateFormat, log: MutableState<List<String>>,
    ): String? {
        // Applies the same single-address rule as the polling loop.
        val ip = rememberIpWatchMobileIps(ctx)?.singleOrNull()
        // Logs only on change. With a fresh Ref the element starts as null, so the first read logs
        // only when an address is present.
        if (ip != last.element) rememberIpWatchAppend(fmt, log, "IP mobile : ${ip ?: "indisponible"}")
        last.element = ip
        current.value = ip
        return ip
    }
}

internal fun rememberIpWatchStopRequested(stopRequested: MutableState<Boolean>): Boolean = stopRequested.value
internal fun rememberIpWatchSetNotice(notice: MutableState<String?>, text: String) { notice.value = text }
internal fun rememberIpWatchSetAirplaneOn(airplaneOn: MutableState<Boolean>, on: Boolean) { airplaneOn.value = on }
internal fun rememberIpWatchSetRecovery(recovery: MutableState<Boolean>, pending: Boolean) { recovery.value = pending }

/** Newest first, the 60 latest lines, each with its time. */
internal fun rememberIpWatchAppend(fmt: SimpleDateFormat, log: MutableState<List<String>>, text: String) {
    // Prepends the new line and keeps 60. With 60 lines already kept, adding one drops the oldest.
    log.value = (listOf("${fmt.format(Date())} $text") + log.value).take(60)
}

/** A manual search always may; an automatic one only while the watch stays allowed and the screen usable. */
internal fun rememberIpWatchAutoMayContinue(autoRun: MutableState<Boolean>, autoEnabled: MutableState<Boolean>, ctx: Context): Boolean =
    !autoRun.value || (autoEnabled.value && rememberIpWatchScreenSafe(ctx))

/** The IPv4 addresses of the mobile-data network, or null when there is none. */
internal fun rememberIpWatchMobileIps(ctx: Context): List<String>? {
    // Returns null when the service is missing or when no cellular network has link properties. An
    // empty list means a cellular network without any IPv4 address.
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
    // Only the first cellular network that has link properties is used; any other cellular network
    // is ignored.
    val props = cm.allNetworks.filter {
        cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }.firstNotNullOfOrNull { cm.getLinkProperties(it) } ?: return null
    return props.linkAddresses.mapNotNull { (it.address as? Inet4Address)?.hostAddress }
}

/** The screen is on and unlocked. */
internal fun rememberIpWatchScreenSafe(ctx: Context): Boolean =
    ctx.getSystemService(PowerManager::class.java)?.isInteractive == true &&
        ctx.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != true

/** Withdraws the auto-watch consent and stops what runs. */
internal fun disarm(
    preferences: SharedPreferences, autoGate: IpAutoWatchGate, autoEnabled: MutableState<Boolean>,
    autoRun: MutableState<Boolean>, stopRequested: MutableState<Boolean>,
) {
    // Resets the gate before consent is withdrawn. apply writes the preference asynchronously.
    // Setting stopRequested makes IpWatchSearch.active false, so a running search ends at its next
    // check.
    autoGate.reset()
    preferences.edit().putBoolean(AUTO_WATCH, false).apply()
    autoEnabled.value = false
    autoRun.value = false
    stopRequested.value = true
}

/** Opens a settings screen of the system, or says why it can't. */
internal fun launchRemoteFallback(ctx: Context, intent: Intent, onMessage: (String) -> Unit) {
    // NEW_TASK lets this start an activity from a non-Activity context. Any exception thrown by
    // startActivity, such as no activity handling the intent, becomes the message.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { onMessage("Ouverture impossible : ouvrez ce réglage dans les paramètres Android.") }
}

/** Runs one search: the 4G/3G preference restored first, then airplane-mode cycles until a matching IP. */
internal fun start(
    assistant: AirplaneAssistant, ctx: Context, running: MutableState<Boolean>, restoring: MutableState<Boolean>,
    nativeRadio: NativeRadio, lifecycle: Lifecycle, autoEnabled: MutableState<Boolean>, stopRequested: MutableState<Boolean>,
    recovery: MutableState<Boolean>, notice: MutableState<String>, current: MutableState<String>, prefixes: MutableState<String>,
    log: MutableState<List<String>>, autoRun: MutableState<Boolean>,
) {
    // The guard reads running here, but running is set true only later, inside the launched
    // coroutine.
    if (running.value) return
    // Runs in the lifecycle's coroutine scope, so the search is cancelled when the lifecycle is
    // destroyed; the finally block below still runs in that case.
    lifecycle.coroutineScope.launch {
        // A pending 4G/3G restore must succeed before any search starts. A thrown exception counts
        // as a failure, and in that case nothing below runs and no state is changed.
        if (nativeRadio.pending(ctx)) {
            restoring.value = true
            val restored = runCatching { nativeRadio.restore(ctx) }.getOrDefault(false)
            restoring.value = false
            if (!restored) { notice.value = "Restauration 4G/3G impossible : recherche bloquée"; return@launch }
        }
        val ranges = IpHunter.parsePrefixes(prefixes.value)
        // A blank current IP is passed as null. Only the MONITOR decision goes on to search.
        when (IpHunter.startDecision(prefixes.value, current.value.ifBlank { null })) {
            IpHunter.Start.INVALID_RANGES -> { notice.value = "Plages invalides : corrigez la liste."; return@launch }
            IpHunter.Start.ALREADY_MATCHED -> { notice.value = "L'IP mobile correspond déjà à vos plages."; return@launch }
            IpHunter.Start.MONITOR -> Unit
        }
        // autoRun is cleared here because this early return never reaches the finally block that
        // would otherwise clear it.
        if (!assistant.ready(ctx)) { notice.value = "Assistant Android à autoriser"; autoRun.value = false; return@launch }
        val preferences = ctx.getSharedPreferences(OPTIONS, Context.MODE_PRIVATE)
        val sub = SubscriptionManager.getDefaultDataSubscriptionId()
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
        // A local IP holder filled by readIp during the search. It is copied back to current in
        // finally, so current reflects the last IP seen.
        val ip = mutableStateOf<String?>(current.value.ifBlank { null })
        val message = mutableStateOf<String?>(null)
        val airplaneOn = mutableStateOf(assistant.state(ctx))
        val say = IpWatchNotice(message, fmt, log)
        // stopRequested is cleared before running is set, so a stop left over from an earlier
        // search or a disarm does not end this one at its first check.
        stopRequested.value = false
        running.value = true
        TunnelVpnService.radioSearchActive.value = true
        notice.value = "Recherche lancée"
        try {
            // Returns the matching IP, or null when every cycle ran without a match.
            val found = RadioSearch.run(
                mode = 0,
                seconds = preferences.getInt("seconds", 5).coerceIn(2, 30),
                ranges = ranges,
                readIp = IpWatchRead(Ref.ObjectRef(), ctx, ip, fmt, log),
                allowed = IpWatchActive(sub, assistant, ctx, lifecycle, stopRequested, autoRun, autoEnabled),
                step = { action ->
                    ipWatchRun(action, preferences, Ref.BooleanRef(), assistant, ctx, sub, lifecycle, stopRequested,
                        autoRun, autoEnabled, recovery, ranges, airplaneOn)
                },
                heartbeat = { notice.value = message.value ?: notice.value },
                pause = ::ipWatchDelay,
                progress = { say(it); notice.value = it },
            )
            notice.value = found?.let { "IP trouvée : $it" } ?: "Aucune IP compatible après toutes les tentatives."
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine really stops. Any other exception only
            // becomes the notice.
            if (e is kotlinx.coroutines.CancellationException) throw e
            notice.value = e.message ?: "Recherche interrompue"
        } finally {
            // Leaves airplane mode if the search ended with it on, ignoring any failure so the
            // state below is always reset.
            if (assistant.state(ctx)) runCatching { ipWatchRestored(assistant, ctx) }
            current.value = ip.value.orEmpty()
            running.value = false
            autoRun.value = false
            TunnelVpnService.radioSearchActive.value = false
        }
    }
}
