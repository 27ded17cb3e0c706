/*
 * Runs one speed test at a time and shows its progress and results, turning the SpeedTest.run
 * listener callbacks into remembered Compose state. The start/stop button calls start(), which
 * fixes the route and duration, launches the run and sends every outcome (result, cancellation or
 * failure) through one finally block that clears the busy flags. A LaunchedEffect keyed on the VPN
 * state cancels a VPN-routed run when the tunnel drops, and keeps the route choice in step with
 * the tunnel while idle. The gauge, step bar, metric panels, verdict and details dialog are all
 * rebuilt from that state on each recomposition. They prefer live values while measuring and the
 * final Result afterwards.
 */
package com.torbeza.vpn.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.model.Protocol
import com.torbeza.vpn.perf.SpeedMath
import com.torbeza.vpn.perf.SpeedTest
import com.torbeza.vpn.service.TunnelSession
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * All test state lives in remember slots, so it survives recomposition but is dropped when the
 * page leaves composition; the DisposableEffect below cancels the running job at that point.
 */
@Composable
fun SpeedTestPage() {
    val context = LocalContext.current.applicationContext
    // The cast needs the application object to be a KalaApp. Settings are read only for the MUX
    // line of the details dialog.
    val settings = (context as KalaApp).settings
    val vpnState by TunnelVpnService.state.collectAsState()
    val connected = vpnState == VpnState.CONNECTED
    // The launched coroutine's finally block captures this wrapper, not the plain boolean, so when
    // a run ends it reads the connection state at that moment rather than the value from the frame
    // that started it.
    val connectedNow by rememberUpdatedState(connected)
    // The user's route choice starts on VPN only when the tunnel is already connected at first
    // composition.
    var selectedVpn by remember { mutableStateOf(connected) }
    // Frozen at start() so the verdict and dialog keep naming the route that was actually
    // measured, even if the choice changes afterwards.
    var testedVpn by remember { mutableStateOf(connected) }
    var measuring by remember { mutableStateOf(false) }
    // Set only by stop(). It blocks repeated stop calls and disables the button until the
    // cancelled coroutine reaches its finally block.
    var stopping by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf<SpeedTest.Phase?>(null) }
    var liveDown by remember { mutableDoubleStateOf(0.0) }
    var currentPing by remember { mutableStateOf<Long?>(null) }
    var downPeak by remember { mutableStateOf<Double?>(null) }
    var downAverage by remember { mutableStateOf<Double?>(null) }
    var upPeak by remember { mutableStateOf<Double?>(null) }
    var upAverage by remember { mutableStateOf<Double?>(null) }
    // Seconds per transfer phase, chosen from the 8/15/30 chips. It is also the denominator of the
    // step progress, so it must not change mid-run.
    var testSeconds by remember { mutableIntStateOf(8) }
    var elapsed by remember { mutableLongStateOf(0L) }
    var result by remember { mutableStateOf<SpeedTest.Result?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf(false) }
    // Holds the latest launched run, so that stop() and onDispose can cancel it.
    var job by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Resets only the measurement outputs. Route, duration, job, the busy flags and the dialog
    // flag are left alone, so a route switch or a new run starts from blank numbers.
    fun clear() {
        result = null
        phase = null
        liveDown = 0.0
        currentPing = null
        downPeak = null
        downAverage = null
        upPeak = null
        upAverage = null
        elapsed = 0L
        error = null
    }
    // The guard makes cancellation happen once, and the first message wins. The error is written
    // before cancel() so the CancellationException handler can carry it across its clear().
    fun stop(message: String) {
        if (measuring && !stopping) {
            stopping = true
            error = message
            job?.cancel()
        }
    }
    fun start() {
        // Parsed as measuring || (selectedVpn && !connected): no second run while one is active,
        // and no VPN-routed run without a tunnel.
        if (measuring || selectedVpn && !connected) return
        clear()
        testedVpn = selectedVpn
        // Copying the state into locals fixes the arguments at tap time; the coroutine body may
        // run later, when a delegated read could see a changed chip.
        val route = selectedVpn
        val duration = testSeconds
        measuring = true
        stopping = false
        // Set at once so the banner and step bar show the latency step before the first onPhase
        // callback arrives.
        phase = SpeedTest.Phase.LATENCY
        // The scope belongs to this composition, so the listener below writes state from the same
        // context that reads it.
        job = scope.launch {
            try {
                // The result is assigned only when run returns normally; cancellation and failure
                // leave it null after clear().
                result = SpeedTest.run(route, duration, object : SpeedTest.Listener {
                    override fun onPhase(value: SpeedTest.Phase) {
                        phase = value
                    }

                    override fun onLive(mbps: Double) {
                        liveDown = mbps
                    }

                    override fun onTick(elapsedMs: Long, totalMs: Long) {
                        elapsed = elapsedMs
                    }

                    override fun onPing(ms: Long) {
                        currentPing = ms
                    }

                    override fun onStepDone(phase: SpeedTest.Phase, peak: Double?, avg: Double?) {
                        if (phase == SpeedTest.Phase.DOWNLOAD) {
                            downPeak = peak
                            downAverage = avg
                        } else {
                            upPeak = peak
                            upAverage = avg
                        }
                    }
                })
            } catch (_: CancellationException) {
                // Conserve le motif d'arrêt affiché après la remise à zéro
                val message = error ?: "Test arrêté"
                // For example, a tunnel drop calls stop with the interruption message, and that
                // text survives here. A cancellation that did not go through stop() finds error
                // null and shows the default text.
                clear()
                error = message
            } catch (_: Exception) {
                // Any other failure discards partial numbers and shows a generic retry message;
                // the exception itself is not kept.
                clear()
                error = "Mesure impossible : réessayez"
            } finally {
                // Runs after success, cancellation and failure alike, so the button always becomes
                // usable again.
                measuring = false
                stopping = false
                // The connection LaunchedEffect skips its resync while a run is active. So if a
                // VPN-routed run ends with the tunnel down, the choice falls back to Direct here
                // instead.
                if (!connectedNow && testedVpn) selectedVpn = false
            }
        }
    }
    // Runs on first composition and on each change of connected. Stopping comes before resync, so
    // an active run's choice is never rewritten under it.
    LaunchedEffect(connected) {
        // A Direct run is not cancelled by a tunnel drop, because testedVpn is false for it.
        if (measuring && testedVpn && !connected) stop("VPN interrompu : mesure annulée")
        if (!measuring) selectedVpn = connected
    }
    // The Unit key registers the callback once, so leaving the screen cancels whatever job is
    // current then.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }

    val res = result
    // True only during the two transfer phases, where the live speed drives the gauge, the value
    // text and the step progress.
    val speedReading = measuring && (
            phase == SpeedTest.Phase.DOWNLOAD ||
                    phase == SpeedTest.Phase.UPLOAD
            )
    // Green only while uploading; gold otherwise, including the idle and finished states.
    val needleColor = if (phase == SpeedTest.Phase.UPLOAD && measuring) Kala.green
    else Kala.gold
    // Live speed during transfers, otherwise the final download average (0 when it is null),
    // otherwise 0. The gauge therefore rests at zero during the latency step of a new run.
    val gaugeValue = if (speedReading) SpeedMath.gaugeFraction(liveDown)
    else res?.let { SpeedMath.gaugeFraction(it.downAvg ?: 0.0) } ?: 0f
    // Animates over 220 ms so jumps between live samples sweep smoothly.
    val needle by animateFloatAsState(
        gaugeValue,
        tween(220), label = "speed"
    )
    // Maps the phase to the index of the four step labels below. Null gives -1, so no step is lit
    // before a run or after a reset, and DONE lights the last step.
    val chronoPhase = when (phase) {
        null -> -1
        SpeedTest.Phase.LATENCY -> 0
        SpeedTest.Phase.DOWNLOAD -> 1
        SpeedTest.Phase.UPLOAD -> 2
        SpeedTest.Phase.DONE -> 3
    }
    // Elapsed time over the phase length, clamped. For example, 4000 ms of an 8 s phase gives 4000
    // / 8000 = 0.5, and an overshoot past 8000 ms stays at 1. A finished result pins it to 1.
    val chronoProgress by animateFloatAsState(
        when {
            res != null -> 1f
            speedReading -> (elapsed.toFloat() / (testSeconds * 1000)).coerceIn(0f, 1f)
            else -> 0f
        },
        tween(200), label = "phase"
    )
    // Shows the ping in ms during latency, with a dash until the first ping arrives. It then shows
    // the live speed, and finally the download average.
    val value = when {
        measuring && phase == SpeedTest.Phase.LATENCY -> currentPing?.toString() ?: "—"
        speedReading -> SpeedMath.format(liveDown)
        res == null -> "—"
        else -> SpeedMath.format(res.downAvg)
    }
    val unit = if (measuring && phase == SpeedTest.Phase.LATENCY) "ms" else "Mb/s"
    // Checked in priority order: a pending stop hides the phase names, and the error text appears
    // only when idle with no result.
    val banner = when {
        stopping -> "Arrêt en cours"
        measuring && phase == SpeedTest.Phase.LATENCY -> "Latence HTTPS"
        measuring && phase == SpeedTest.Phase.DOWNLOAD -> "Réception en cours"
        measuring && phase == SpeedTest.Phase.UPLOAD -> "Envoi en cours"
        res != null -> "Réception moyenne"
        else -> error ?: "Prêt à mesurer"
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // VPN is selectable only with a live tunnel and no run. Switching clears the old
            // result so numbers from the other route are never shown under the new choice.
            SpeedChoice(
                "VPN", selectedVpn, connected && !measuring,
                Modifier.weight(1f)
            ) { if (!selectedVpn) { clear(); selectedVpn = true } }
            // Direct is always selectable when idle. It also clears the results when it actually
            // changes the route.
            SpeedChoice(
                "Direct", !selectedVpn, !measuring,
                Modifier.weight(1f)
            ) { if (selectedVpn) { clear(); selectedVpn = false } }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Changing the duration keeps the shown result. The chips are disabled while
            // measuring, so the progress denominator matches the running phase.
            listOf(8, 15, 30).forEach { choice ->
                SpeedChoice(
                    "${choice}s / phase", testSeconds == choice, !measuring,
                    Modifier.weight(1f)
                ) { testSeconds = choice }
            }
        }
        SpeedPanel {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val track = Kala.cardBorder
                // Jauge : arc de fond puis arc rempli selon la vitesse
                Canvas(Modifier.size(76.dp)) {
                    val stroke = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round)
                    drawArc(track, 135f, 270f, false, style = stroke)
                    drawArc(needleColor, 135f, 270f * needle, false, style = stroke)
                }
                Column(Modifier.weight(1f)) {
                    Text(banner, color = Kala.textDim, style = MaterialTheme.typography.bodySmall)
                    Text(
                        value,
                        color = Kala.ink,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = KalaTitleFont,
                        lineHeight = 38.sp
                    )
                    Text(
                        unit,
                        color = needleColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 17.sp
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                listOf("Ping", "Réception", "Envoi", "Bilan").forEachIndexed { index, label ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Earlier steps are full, and all steps are full once a result exists. The
                        // current transfer step shows its progress, and the current latency step,
                        // or DONE before the result is assigned, shows a fixed quarter. For
                        // example, during DOWNLOAD: Ping full, Réception partial, Envoi and Bilan
                        // empty.
                        val fill = when {
                            index < chronoPhase || res != null -> 1f
                            index == chronoPhase && speedReading -> chronoProgress
                            index == chronoPhase -> 0.25f
                            else -> 0f
                        }
                        Box(
                            Modifier.fillMaxWidth().height(4.dp)
                                .background(Kala.cardBorder, Kala.smallShape)
                        ) {
                            Box(
                                Modifier.fillMaxWidth(fill).fillMaxHeight()
                                    .background(needleColor, Kala.smallShape)
                            )
                        }
                        Text(
                            label,
                            Modifier.padding(top = 4.dp),
                            color = if (index <= chronoPhase) Kala.ink else Kala.textDim,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp
                        )
                    }
                }
            }
            // Whole seconds by integer division; for example, 4900 ms of an 8 s phase reads "4 / 8
            // s".
            if (speedReading) Text(
                "${elapsed / 1000} / $testSeconds s",
                color = Kala.textDim,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Live callback values come first, with the result as fallback, so the panels fill
            // during the run and keep their values afterwards.
            SpeedMetric(
                "Réception",
                SpeedMath.format(downAverage ?: res?.downAvg),
                "Mb/s",
                Modifier.weight(1f),
                (downPeak ?: res?.downPeak)?.let { "Pic ${SpeedMath.format(it)}" },
                Kala.gold
            )
            SpeedMetric(
                "Envoi",
                SpeedMath.format(upAverage ?: res?.upAvg),
                "Mb/s",
                Modifier.weight(1f),
                (upPeak ?: res?.upPeak)?.let { "Pic ${SpeedMath.format(it)}" },
                Kala.green
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The final ping takes priority over the last live ping once a result exists.
            SpeedMetric(
                "Latence HTTPS",
                (res?.pingMs ?: currentPing)?.toString() ?: "—",
                "ms",
                Modifier.weight(1f),
                null,
                Kala.ink
            )
            // Jitter is rounded to whole milliseconds with a fixed locale, so 3.6 shows as "4"
            // whatever the device language.
            SpeedMetric(
                "Gigue",
                res?.jitterMs?.let { String.format(Locale.US, "%.0f", it) } ?: "—",
                "ms",
                Modifier.weight(1f),
                null,
                Kala.ink
            )
        }
        val loaded = res?.loaded
        // The verdict panel appears only for a finished run, not for the result of a stop still in
        // progress.
        if (res != null && !measuring) {
            // Checked in order: missing download first, then poor responsiveness under load
            // (failures count as 0 when there is no load data), then the level label cut at its
            // first colon.
            val verdict = when {
                res.downAvg == null -> "Réception non mesurée"
                SpeedMath.loadLevel(loaded?.medianMs, loaded?.failedPercent ?: 0) == SpeedMath.LoadLevel.POOR ->
                    "Réactivité faible sous charge"
                else -> SpeedMath.label(SpeedMath.level(res.downAvg, res.pingMs)).substringBefore(":")
            }
            SpeedPanel {
                Text(
                    verdict,
                    color = Kala.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
                // Names the route from testedVpn, so it stays correct if the chip changes after
                // the run.
                Text(
                    "Sous charge : ${loaded?.medianMs?.let { "$it ms" } ?: "—"} · ${if (testedVpn) "VPN" else "Direct"}",
                    color = Kala.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                if (res.upAvg == null) Text(
                    "Envoi non mesuré",
                    color = Kala.red,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The button toggles between stopping and starting. When idle, it is disabled only for a
        // VPN route without a tunnel, the same condition start() refuses; during a stop it is
        // fully disabled.
        Button(
            onClick = {
                if (measuring) stop("Test arrêté")
                else start()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !stopping && (measuring || !selectedVpn || connected),
            shape = Kala.cardShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (measuring) Kala.red else Kala.gold,
                contentColor = Kala.navy
            )
        ) {
            Text(
                when {
                    stopping -> "Arrêt…"
                    measuring -> "Arrêter"
                    res != null -> "Relancer le test"
                    else -> "Démarrer le test"
                },
                fontWeight = FontWeight.Bold
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Two transfer phases of testSeconds each, plus the latency step, give the data-use
            // note.
            Text(
                "Consomme des données · 2 × ${testSeconds}s + latence",
                Modifier.weight(1f),
                color = Kala.textDim,
                style = MaterialTheme.typography.bodySmall
            )
            // The dialog reads the result and settings, so it can be opened only between runs.
            TextButton(
                onClick = { details = true },
                enabled = !measuring
            ) {
                Text("Détails")
            }
        }
    }
    // The text scrolls because the result lines can outgrow the dialog height.
    if (details) AlertDialog(
        onDismissRequest = { details = false },
        confirmButton = { TextButton(onClick = { details = false }) { Text("OK") } },
        title = { Text("Détails") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Débits : moyenne après montée en régime, pic sur environ 1 s. Envoi : octets confirmés par une réponse HTTP réussie. Latence : requêtes HTTPS, pas ICMP.")
                if (res != null) {
                    Text("Mode mesuré : " + if (testedVpn) "proxy VPN (hors compteur TUN)" else "Direct")
                    Text("Équivalent réception : ${SpeedMath.formatMo(res.downAvg)} · envoi : ${SpeedMath.formatMo(res.upAvg)}")
                    Text("Le débit de l'accueil mesure le trafic du tunnel TUN ; le téléphone peut compter tout le réseau et les surcoûts. Ces mesures ne sont pas directement identiques.")
                    Text("Serveur réception : ${res.server ?: "—"}")
                    Text("Envoi : Cloudflare")
                    // Latency failures are shown against a fixed count of 8 attempts.
                    Text("Échecs latence : ${res.failedPings}/8")
                    res.downError?.let { e -> Text("Réception : $e") }
                    res.upError?.let { e -> Text("Envoi : $e") }
                    res.error?.let { e -> Text("Erreur : $e") }
                    res.loaded?.let { l ->
                        val level = SpeedMath.loadLevel(l.medianMs, l.failedPercent)
                        Text(
                            "Sous charge : médiane ${l.medianMs ?: "—"} ms · max ${l.maxMs ?: "—"} ms · ${l.failed}/${l.samples + l.failed} échecs"
                        )
                        Text(
                            SpeedMath.loadLabel(level)
                        )
                        res.idleNew?.let { idle ->
                            Text("Nouvelle connexion au repos : ${idle.medianMs ?: "—"} ms")
                        }
                        // The MUX note needs a VPN-tested run, a live tunnel, mux enabled in both
                        // the profile and the settings, and one of the three listed protocols.
                        val profile = TunnelSession.profile
                        val mux = profile != null && profile.mux && settings.mux &&
                                listOf(Protocol.VLESS, Protocol.VMESS, Protocol.TROJAN).contains(profile.protocol)
                        if (testedVpn && connected && mux) Text(
                            "MUX : ${settings.muxConcurrency} flux maximum par connexion · réglage fixe."
                        )
                    }
                }
            }
        }
    )
}

/**
 * A selectable chip for route or duration. Selection changes the fill, the text colour and weight,
 * and the border, and the 48 dp minimum height keeps it easy to tap.
 */
@Composable
private fun SpeedChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val containerColor = if (selected) Kala.gold.copy(alpha = 0.12f) else Kala.card
    val contentColor = if (selected) Kala.gold else Kala.ink
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = Kala.smallShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        border = BorderStroke(1.dp, if (selected) Kala.gold else Kala.cardBorder),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
    ) {
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )
    }
}

/**
 * Card container shared by the gauge and the metrics. The default fills the width, but SpeedMetric
 * passes a weight modifier that replaces it.
 */
@Composable
private fun SpeedPanel(
    modifier: Modifier = Modifier.fillMaxWidth(),
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = Kala.cardShape,
        color = Kala.card,
        border = BorderStroke(1.dp, Kala.cardBorder)
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = content
        )
    }
}

/**
 * One metric card: a dim label, a large value in the given colour, and the unit with an optional
 * detail joined by " · ", such as the "Pic" peak text.
 */
@Composable
private fun SpeedMetric(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier,
    detail: String?,
    color: Color
) {
    SpeedPanel(modifier) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Kala.textDim)
        Text(
            value,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = KalaTitleFont,
            color = color,
            lineHeight = 28.sp
        )
        Text(
            unit + (detail?.let { " · $it" }
                .orEmpty()),
            fontSize = 11.sp,
            color = Kala.textDim,
            lineHeight = 15.sp
        )
    }
}
