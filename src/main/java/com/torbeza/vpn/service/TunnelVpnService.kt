/*
 * Runs the VPN session as an Android service that owns one tun descriptor and one engine at a
 * time, and publishes its state through companion StateFlows that the UI reads without binding.
 * Intents reach onStartCommand, where a start restores or reuses the session profile and calls
 * connect. Under controlLock, connect builds the tun if there is none, starts the engine on the
 * local SOCKS port, creates a fresh UsageCapture and launches monitor. Each second, monitor turns
 * the uid's TrafficStats into per-session totals and runs shareRound; every 5 s it probes health,
 * which can lead to restartTunnel (back into connect) or fail. Network callbacks, fail and the
 * reconnect job lead back into connect, while shutdown and onDestroy tear everything down.
 */
package com.torbeza.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.auth.AuthStore
import com.torbeza.vpn.engine.DirectProbe
import com.torbeza.vpn.engine.ProbeTargets
import com.torbeza.vpn.engine.SocksProbe
import com.torbeza.vpn.engine.StaleProcesses
import com.torbeza.vpn.engine.TunnelEngine
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.net.BootstrapUsage
import com.torbeza.vpn.net.Messages
import com.torbeza.vpn.settings.MuxPolicy
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's VPN service: builds the tun from AppSettings, runs the engine of the session's profile
 * behind the local SOCKS port, watches its health and the network, and publishes its state to the UI.
 */
class TunnelVpnService : VpnService() {
    /** What one session counts against its owner: the usage meter and the rights it confirmed. */
    class UsageCapture(
        val owner: String,
        val profileId: String,
        val bootstrap: BootstrapUsage.Pending?,
        val meter: UsageMeter,
    ) {
        /**
         * Compared with ackExpiry in refreshManagedRightsCurrent, so a refresh that read a
         * different value is not treated as current.
         */
        @Volatile var confirmedRightsExpiry: Long? = null
        @Volatile var confirmedRights: Boolean = false
    }

    /**
     * These flows and fields are static, so they outlast any one service instance; shutdown and
     * onDestroy reset them rather than dropping them.
     */
    companion object {
        private const val ACTION_START = "com.torbeza.vpn.START"
        private const val ACTION_STOP = "com.torbeza.vpn.STOP"
        private const val ACTION_RELOAD = "com.torbeza.vpn.RELOAD"
        private const val ACTION_SYNC = "com.torbeza.vpn.SYNC"
        private const val CHANNEL = "kala_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Set to CONNECTING and CONNECTED by connect, ERROR by fail, and DISCONNECTED by shutdown,
         * clearError and onDestroy.
         */
        private val _state = MutableStateFlow(VpnState.DISCONNECTED)
        val state: StateFlow<VpnState> = _state
        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError
        private val _connectedAt = MutableStateFlow<Long?>(null)
        val connectedAt: StateFlow<Long?> = _connectedAt
        private val _killActive = MutableStateFlow(false)
        val killActive: StateFlow<Boolean> = _killActive
        private val _networkWaiting = MutableStateFlow(false)
        val networkWaiting: StateFlow<Boolean> = _networkWaiting
        val recoveryStatus = MutableStateFlow<String?>(null)
        private val _usageSyncStatus = MutableStateFlow<String?>(null)
        val usageSyncStatus: StateFlow<String?> = _usageSyncStatus
        val syncStatus = MutableStateFlow<String?>(null)
        private val _serviceRunning = MutableStateFlow(false)
        val serviceRunning: StateFlow<Boolean> = _serviceRunning
        val radioSearchActive = MutableStateFlow(false)
        private val _traffic = MutableStateFlow(Traffic())
        val traffic: StateFlow<Traffic> = _traffic
        private val _rate = MutableStateFlow(Rate())
        val rate: StateFlow<Rate> = _rate
        private val _pingStat = MutableStateFlow(PingStat())
        val pingStat: StateFlow<PingStat> = _pingStat
        private val _connectedOwner = MutableStateFlow("")
        val connectedOwner: StateFlow<String> = _connectedOwner
        val managedCacheChanged = MutableStateFlow("" to 0L)
        /**
         * The extra buffer lets tryEmit in recoverFreshRights succeed without suspending; each
         * Pair carries a nanoTime, so repeated requests for one owner are distinct values.
         */
        val rightsRefreshNeeded = MutableSharedFlow<Pair<String, Long>>(extraBufferCapacity = 4)

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at that instance;
         * the companion helpers reach the live service through it and do nothing when it is null.
         */
        @Volatile private var running: TunnelVpnService? = null
        /**
         * A wall-clock deadline in ms that monitor compares with now; 0 lets every restart
         * through.
         */
        @Volatile private var restartsHeldUntil = 0L

        /**
         * Every action, stop included, goes through startService and onStartCommand.
         */
        private fun send(ctx: Context, action: String) {
            ctx.startService(Intent(ctx, TunnelVpnService::class.java).setAction(action))
        }

        fun start(ctx: Context) = send(ctx, ACTION_START)
        /** Lets a waiting hotspot client through the running share relay. */
        fun approveSharePeer(peer: String): Boolean = running?.shareRelay()?.approve(peer) == true
        fun stop(ctx: Context) = send(ctx, ACTION_STOP)
        /**
         * Sends nothing when no service exists, so a reload never starts the service on its own.
         */
        fun reload(ctx: Context) { if (running != null) send(ctx, ACTION_RELOAD) }
        fun requestSync(app: Context) = send(app, ACTION_SYNC)

        /** Ends a pending automatic reconnect; the tunnel stays as it is. */
        fun cancelAutoRecovery(ctx: Context) {
            // Cancels the reconnect job; the published flags below are cleared even when no
            // service is running.
            running?.cancelNetworkReconnect()
            recoveryStatus.value = null
            _networkWaiting.value = false
        }

        fun clearError(ctx: Context) {
            _lastError.value = null
            // Only ERROR falls back to DISCONNECTED; a connecting or connected state is left as it
            // is.
            if (_state.value == VpnState.ERROR) _state.value = VpnState.DISCONNECTED
        }

        /** Health restarts wait while a speed test runs. */
        fun holdRestarts(ms: Long) { restartsHeldUntil = System.currentTimeMillis() + ms }
        /**
         * With 0 as the deadline, any current time passes the now < restartsHeldUntil check in
         * monitor.
         */
        fun releaseRestarts() { restartsHeldUntil = 0L }

        /** A rights refresh still matches the running session, capture, stream and cache generation. */
        fun refreshManagedRightsCurrent(
            service: TunnelVpnService, capture: UsageCapture, store: AuthStore, sid: String, stream: String,
            revision: String, ackExpiry: Long?, generation: Long,
        ): Boolean = running === service && service.capture === capture && !service.stopRequested &&
            TunnelSession.sessionId == sid && TunnelSession.streamId == stream &&
            TunnelSession.configRev == revision && capture.confirmedRightsExpiry == ackExpiry &&
            store.cacheGeneration(capture.owner) == generation
    }

    /**
     * SupervisorJob keeps one failing child, such as a monitor or a reconnect loop, from
     * cancelling the others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
        TunnelExceptionHandler(CoroutineExceptionHandler))
    private val app get() = application as KalaApp

    /**
     * Kept across reconnects: connect builds it only when it is null, fail closes it unless the
     * kill switch holds it, and shutdown and onDestroy close it.
     */
    var tun: ParcelFileDescriptor? = null
    /**
     * Set by shutdown and cleared by each start; monitor, restartTunnel, scheduleNetworkReconnect
     * and shareAuthorized check it.
     */
    @Volatile var stopRequested = false
    val radioResumePending = AtomicBoolean(false)
    @Volatile var verifyBeforeNetworkReconnect = false
    /**
     * Conflated, so any number of trySend calls from the network callback collapse into one
     * pending wake.
     */
    val recoveryWake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Guards networkReconnectJob, so that scheduling and cancelling do not race and at most one
     * reconnect job exists.
     */
    val networkReconnectLock = Any()
    var networkReconnectJob: Job? = null
    val shareUp = AtomicInteger()
    val shareDown = AtomicInteger()
    /**
     * Serialises connect with the teardown in shutdown, so the engine and tun are not swapped
     * while another caller uses them.
     */
    val controlLock = Mutex()

    private var engine: TunnelEngine? = null
    /**
     * Replaced on each successful connect; refreshManagedRightsCurrent and shareAuthorized compare
     * it by identity, so a capture from an earlier connect never matches.
     */
    @Volatile private var capture: UsageCapture? = null
    private var monitorJob: Job? = null
    private var usageSession: String? = null
    private val reloads = ReloadQueue()
    /**
     * Incremented for each RELOAD intent and handed to the ReloadQueue, both when the request is
     * made and when monitor checks it.
     */
    private var reloadSequence = 0
    /**
     * Set by restartTunnel and passed to reloads.ready on every monitor tick.
     */
    private var lastRestart = 0L
    private val restartBackoff = RestartBackoff()
    private val rateMeter = DisplayRateMeter()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Incremented on each connect; a relay or relay callback holding an older value fails the
     * checks in shareRound and shareAuthorized.
     */
    private var shareEpoch = 0L
    private var relay: com.torbeza.vpn.share.HotspotRelay? = null
    /**
     * Starts at -1, so it cannot equal shareEpoch, which starts at 0.
     */
    private var relayEpoch = -1L
    private var shareSeq = 0
    private val shareGuard = com.torbeza.vpn.share.ShareResumeGuard()

    override fun onCreate() {
        super.onCreate()
        // Published before any intent is handled, so the companion helpers can reach this
        // instance.
        running = this
        _serviceRunning.value = true
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        // Registered once per instance; onDestroy unregisters it.
        watchNetwork()
        // The collection runs until onDestroy cancels the scope.
        scope.launch { radioSearchActive.collect(RadioSearchCollector(kotlin.jvm.internal.Ref.BooleanRef(), this@TunnelVpnService)) }
    }

    /**
     * STOP, RELOAD and SYNC do not call startForeground; any other action, null included, starts a
     * session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> scope.launch { shutdown() }
            // Only queues the request; a running monitor picks it up on its next one-second tick,
            // and nothing happens while no monitor runs.
            ACTION_RELOAD -> reloads.request(++reloadSequence, System.currentTimeMillis())
            ACTION_SYNC -> scope.launch { sync() }
            else -> {
                // Goes foreground before the connect coroutine starts.
                startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
                    .setContentTitle("Kala VPN").setSmallIcon(android.R.drawable.ic_lock_lock).build())
                // Cleared here, so a start that follows a shutdown can run monitor and restarts
                // again.
                stopRequested = false
                // A start by the system (always-on, restart) has no session: restore it from the cache.
                val relaunched = intent == null || intent.action == SERVICE_INTERFACE
                if (relaunched) EventLog.add("Relance du VPN par Android")
                scope.launch {
                    // An in-memory session profile wins; otherwise the cache is tried with
                    // RestoreFromCacheNoOp as its callback.
                    val profile = TunnelSession.profile ?: restoreFromCache(RestoreFromCacheNoOp)
                    // With no profile from either source, the start becomes an ERROR with the
                    // ACCOUNT_STOP cause, and no engine is started.
                    if (profile == null) fail(Messages.fr("config_expired"), KillSwitchPolicy.Cause.ACCOUNT_STOP)
                    else connect(profile)
                }
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which the
        // relaunched branch above handles.
        return START_STICKY
    }

    /** The session's profile again, from the saved local configuration or the managed cache. */
    fun restoreFromCache(onFreshRightsNeeded: () -> Unit): Profile? {
        // With no vpnProfileId the in-memory profile is returned as it is, null included.
        val id = app.auth.vpnProfileId ?: return TunnelSession.profile
        // A saved local configuration with the same id wins, but only while it is not expired; an
        // expired one falls through.
        app.local.all().firstOrNull { it.id == id }?.let { if (!it.isExpired()) return it.toProfile() }
        // The in-memory profile is kept only when it has no serverId. For example, a server
        // profile whose local copy expired triggers onFreshRightsNeeded and returns null.
        return TunnelSession.profile?.takeIf { TunnelSession.serverId == null } ?: run { onFreshRightsNeeded(); null }
    }

    /** Builds the tun, starts the engine and marks the session connected. */
    suspend fun connect(profile: Profile) {
        // The whole sequence holds controlLock, so a shutdown arriving meanwhile waits until the
        // connection finishes or fails.
        controlLock.withLock {
            val settings = app.settings
            _state.value = VpnState.CONNECTING
            _lastError.value = null
            EventLog.add("Connexion à ${profile.name} (${profile.protocol.name.lowercase()})")
            // The previous engine is stopped before leftover processes are killed and the new
            // engine starts.
            engine?.stop()
            StaleProcesses.killStaleXray()
            Redactor.configure(true, profile.host, profile.sni)
            // Only the engine receives the adjusted profile; monitor and healthRound still get the
            // original.
            val effective = MuxPolicy.effective(profile)
            try {
                // An open tun, for example one held by the kill switch or one kept across a
                // restart, is reused rather than rebuilt. A null from buildTun leaves it null, so
                // the next connect tries again.
                if (tun == null) tun = buildTun(settings)
                val e = TunnelEngine.forProfile(this, effective)
                engine = e
                e.start(effective, TunnelEngine.SOCKS_PORT)
            } catch (t: Throwable) {
                // Cancellation is rethrown so that a cancelled connect is not reported as a
                // connection failure.
                if (t is kotlinx.coroutines.CancellationException) throw t
                EventLog.add("Moteur : ${t.javaClass.simpleName}: ${t.message.orEmpty().take(140)}")
                fail(Messages.of(t), KillSwitchPolicy.Cause.CONNECT_FAILED)
                // Returning inside withLock releases controlLock; fail has already set ERROR.
                return
            }
            val owner = app.auth.vpnOwner
            // The profile id falls back to the profile name when auth has none; the capture starts
            // with no bootstrap usage.
            capture = UsageCapture(owner, app.auth.vpnProfileId ?: profile.name, null, UsageMeter())
            // Bumping the epoch makes shareRound close any relay from the previous connection on
            // its next pass.
            shareEpoch++
            usageSession = app.usage.beginSession(profile.name)
            // The rate meter restarts, so the first rate of a new connection is not computed
            // against the old one.
            rateMeter.reset()
            _killActive.value = false
            _networkWaiting.value = false
            recoveryStatus.value = null
            _connectedOwner.value = owner
            _connectedAt.value = System.currentTimeMillis()
            _state.value = VpnState.CONNECTED
            EventLog.add("Tunnel établi")
            // The old monitor is cancelled before a new one is launched, so only one loop runs.
            // When this connect was reached from monitor through restartTunnel, that monitor ends
            // here.
            monitorJob?.cancel()
            monitorJob = scope.launch { monitor(profile) }
        }
    }

    private fun buildTun(settings: com.torbeza.vpn.settings.AppSettings): ParcelFileDescriptor? {
        // The MTU comes from MtuPolicy, given the configured value, 1500 and the IPv6 setting.
        val b = Builder().setSession("Kala VPN")
            .setMtu(MtuPolicy.effective(settings.mtu, 1500, settings.ipv6Tunnel))
            .addAddress(InetAddress.getByName("10.10.14.1"), 24).addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Blank DNS entries are skipped, and any address that fails to parse or is rejected is
        // ignored without failing the build.
        listOf(settings.dns1, settings.dns2).filter { it.isNotBlank() }
            .forEach { runCatching { b.addDnsServer(InetAddress.getByName(it)) } }
        // IPv6 addresses and the default v6 route are added only when ipv6Tunnel is on.
        if (settings.ipv6Tunnel) b.addAddress(InetAddress.getByName("fd00:10:14::1"), 64).addRoute(InetAddress.getByName("::"), 0)
        // The engines run in this app: its own traffic stays out of the tunnel.
        when (settings.splitMode) {
            // Mode 1 lets only the listed apps through the tun. Mode 2 excludes the listed apps
            // plus this package, and any other mode excludes only this package; for example, mode
            // 0 disallows just packageName. Android does not allow allowed and disallowed apps on
            // one builder, hence the split.
            1 -> settings.splitApps.forEach { runCatching { b.addAllowedApplication(it) } }
            else -> (settings.splitApps.takeIf { settings.splitMode == 2 }.orEmpty() + packageName)
                .forEach { runCatching { b.addDisallowedApplication(it) } }
        }
        // Android returns null from establish when the app is not prepared as the VPN, in which
        // case tun stays null.
        return b.establish()
    }

    /** About once a second: traffic, rate and usage; every 5 s a health round that may restart the engine. */
    private suspend fun monitor(profile: Profile) {
        // Baselines are taken at start, so totals count only this session. coerceAtLeast(0) covers
        // TrafficStats returning UNSUPPORTED (-1).
        val uid = Process.myUid()
        val baseUp = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        val baseDown = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        // The totals last handed to app.usage; each tick records only the growth since then.
        var recorded = 0L to 0L
        var failedRounds = 0
        var failingSince = 0L
        var lastRound = System.currentTimeMillis()
        var lastReport = lastRound
        var roundStart: FlowContinuity.Sample? = null
        // The connection time, or the loop's start time if none was set, passed to the load window
        // with every sample and probe.
        val epoch = _connectedAt.value ?: lastRound
        val window = TrafficWindow()
        val stall = FlowContinuity.StallTracker()
        val load = LoadWindow()
        val resources = ResourceTrend()
        // Besides this condition, the loop also ends by return on a reload, a restart or fail
        // decision, or a null engine.
        while (scope.isActive && !stopRequested) {
            delay(1_000)
            val now = System.currentTimeMillis()
            val up = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0) - baseUp
            val down = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0) - baseDown
            // Without a capture the raw uid deltas are used as the totals.
            val total = capture?.meter?.sample(up, down) ?: (up to down)
            window.add(now, total.first, total.second)
            load.sample(now, epoch, total.first, total.second)
            val sample = FlowContinuity.Sample(now, total.first, total.second)
            // The tracker is reset after logging, so the next message needs another full stall.
            if (stall.observe(sample)) { EventLog.add("Flux bloqué : envoi sans réception depuis une minute"); stall.reset() }
            _traffic.value = Traffic(total.first, total.second)
            _rate.value = rateMeter.sample(now, _connectedAt.value ?: 0L, total.first, total.second)
            // For example, totals of 5000 up and 20000 down after recorded values of 4000 and
            // 15000 record 1000 and 5000 bytes.
            usageSession?.let { app.usage.record(it, now - (_connectedAt.value ?: now), total.first - recorded.first, total.second - recorded.second) }
            recorded = total
            Diagnostics.markAlive(this, _connectedAt.value, profile.name)
            // The restart goes through connect, which launches a new monitor, so this loop returns
            // after completing the request.
            reloads.ready(reloadSequence, now, lastRestart)?.let { request ->
                restartTunnel("réglages modifiés"); reloads.complete(request); return
            }
            // Sharing is checked every second, independently of the 5 s health rounds below.
            shareRound()
            if (now - lastRound < 5_000) continue
            lastRound = now
            // A null engine means fail has run; the loop stops.
            val e = engine ?: return
            val w = window.window(10_000)
            val round = healthRound(e, profile)
            // The ping is passed only when the SOCKS port answered in this round.
            load.probe(now, epoch, w.rxPer10s >= TunnelHealth.RX_HEAVY_PER_10S, _pingStat.value.ms.takeIf { round.socksOpen })
            // The resource and load lines are logged at most once a minute.
            if (now - lastReport >= 60_000) {
                lastReport = now
                val pid = e.pid()
                EventLog.add(resources.sample(now, epoch, pid, Diagnostics.fdCount(pid), pid?.let { Diagnostics.rssMb(it) }))
                EventLog.add("P0 charge : " + load.summary(now))
            }
            val verdict = TunnelHealth.classify(round, w, window.sinceRxMs(now))
            // One healthy round clears both the failure count and the remembered starting sample.
            if (verdict == TunnelHealth.Verdict.HEALTHY) { failedRounds = 0; roundStart = null; continue }
            // Takes the sample of the first failing round and keeps it until a healthy round, as
            // the baseline for deferDestructiveRepair.
            val before = roundStart ?: sample.also { roundStart = it }
            // Post-increment: on the first failing round, failedRounds becomes 1 and failingSince
            // is now, so decide sees 1 round and 0 ms.
            if (failedRounds++ == 0) failingSince = now
            val decision = TunnelHealth.decide(verdict, failedRounds, now - failingSince, restartBackoff.allowed(now))
            EventLog.add("Santé : ${TunnelHealth.label(verdict)} · ${decision.reason}")
            // The decision is still logged while restarts are held or not wanted; only the repair
            // is skipped.
            if (!decision.restart || now < restartsHeldUntil) continue
            // A download still receiving keeps its tunnel: only a dead engine or port is repaired at once.
            if (verdict != TunnelHealth.Verdict.ENGINE_DOWN && verdict != TunnelHealth.Verdict.SOCKS_DOWN &&
                FlowContinuity.deferDestructiveRepair(before, sample)) continue
            // The backoff records only repairs that are actually carried out.
            restartBackoff.record(now)
            // With autoReconnect off, the failure ends the session instead; either way this
            // monitor returns.
            if (app.settings.autoReconnect) restartTunnel(decision.reason)
            else fail(decision.reason.replaceFirstChar { it.uppercase() }, KillSwitchPolicy.Cause.CONNECTION_LOST)
            return
        }
    }

    /** The engine, the SOCKS port, the probe targets through it, and the server directly when they all fail. */
    private suspend fun healthRound(e: TunnelEngine, profile: Profile): TunnelHealth.Round {
        val engineAlive = e.isAlive()
        val t0 = System.nanoTime()
        // A plain TCP connect to the local SOCKS port with a 1 s timeout; its time is published as
        // the ping in ms.
        val socksOpen = runCatching {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", TunnelEngine.SOCKS_PORT), 1_000) }
        }.isSuccess
        if (socksOpen) _pingStat.value = PingStat((System.nanoTime() - t0) / 1_000_000)
        // A dead engine or closed port ends the round with no probes and no direct server check.
        if (!engineAlive || !socksOpen) return TunnelHealth.Round(engineAlive, socksOpen, emptyList(), null)
        val first = ProbeTargets.ALL[0]
        // The first target is probed alone with a 5 s limit; the other targets are probed only if
        // it fails, and its result stays first in the list.
        val results = SocksProbe.runTarget(TunnelEngine.SOCKS_PORT, first, 5_000).let { r ->
            if (r.ok) listOf(r) else listOf(r) + coroutineScope { probeOtherTargets(ProbeTargets.ALL, first, 5_000) }
        }
        // The server is probed directly only when every probe failed: true or false means
        // reachable or not, null means not tested.
        val server = if (results.none { it.ok }) DirectProbe.connectMs(profile.host, profile.port) >= 0 else null
        return TunnelHealth.Round(true, true, results.map { it.ok }, server)
    }

    /** Stops the engine and connects the session's profile again. */
    suspend fun restartTunnel(reason: String) {
        // No restart after a stop request or without a session profile.
        if (stopRequested) return
        val profile = TunnelSession.profile ?: return
        EventLog.add("Redémarrage automatique du VPN : $reason")
        // Set before connect, so the ReloadQueue sees this restart on the next monitor tick.
        lastRestart = System.currentTimeMillis()
        connect(profile)
    }

    /** Fails the session: ERROR with [message], the kill switch holding the tun when its rule says so. */
    fun fail(message: String, cause: KillSwitchPolicy.Cause) {
        EventLog.add("Échec : $message")
        // When fail is called from monitor, cancelling monitorJob ends that same loop once it
        // returns.
        engine?.stop(); engine = null
        monitorJob?.cancel()
        // KillSwitchPolicy decides from the setting, whether a tun exists and the cause. A held
        // tun stays open with no engine behind it; otherwise it is closed and cleared, so the next
        // connect builds a new one.
        val hold = KillSwitchPolicy.holdsBlock(app.settings.killSwitch, tun != null, cause)
        if (hold) EventLog.add("Kill switch : trafic bloqué jusqu'à l'arrêt du VPN")
        else { runCatching { tun?.close() }; tun = null }
        _killActive.value = hold
        _connectedAt.value = null
        _lastError.value = message
        _state.value = VpnState.ERROR
        // A retry is scheduled only when NetworkRecoveryPolicy allows it for this cause.
        if (NetworkRecoveryPolicy.retryAfterFailure(cause, app.settings.autoReconnect, TunnelSession.profile != null, stopRequested)) {
            scheduleNetworkReconnect(message)
        }
    }

    /**
     * Returns at once when a reconnect job already exists or a stop was requested; with flag
     * false, networkWaiting is left as it is.
     */
    fun scheduleNetworkReconnect(reason: String, flag: Boolean = true) {
        synchronized(networkReconnectLock) {
            if (networkReconnectJob != null || stopRequested) return
            if (flag) _networkWaiting.value = true
            networkReconnectJob = scope.launch { networkReconnectLoop(reason, this@TunnelVpnService, app) }
        }
    }

    private fun cancelNetworkReconnect() {
        // Clearing the field under the lock lets a later scheduleNetworkReconnect start a new job.
        synchronized(networkReconnectLock) { networkReconnectJob?.cancel(); networkReconnectJob = null }
    }

    fun networkReconnectEligible(app: KalaApp): Boolean =
        !stopRequested && app.settings.autoReconnect && state.value != VpnState.CONNECTED

    /**
     * Counts only networks that have the INTERNET capability and are not VPNs, so this tunnel
     * itself never counts.
     */
    fun hasPhysicalNetwork(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
    }

    /** Server rights are confirmed through the control plane; a local configuration needs none. */
    suspend fun recoverFreshRights(turn: Int): Boolean {
        // A local configuration has no serverId and needs no confirmation.
        if (TunnelSession.serverId == null) return true
        // Only asks the collectors for a refresh and returns false; the rights arrive through that
        // path.
        rightsRefreshNeeded.tryEmit(app.auth.vpnOwner to System.nanoTime())
        return false
    }

    /** The body of a rights download: the profile, and the pending usage it carries. */
    fun rightsBody(bootstrap: BootstrapUsage.Pending?): JSONObject =
        JSONObject().put("profile_id", TunnelSession.serverId ?: capture?.profileId.orEmpty())
            .put("revision", TunnelSession.configRev.orEmpty())
            .apply { bootstrap?.let { put("usage", it.json()) } }

    /**
     * Copies through toString, so removing the revision leaves the caller's body untouched.
     */
    fun removeRevisionForDownload(body: JSONObject): JSONObject = JSONObject(body.toString()).apply { remove("revision") }

    /**
     * Hotspot sharing, once a second: while the user asks for it and the tunnel is up, the relay
     * runs on the endpoint HotspotDiscovery finds (pinned by ShareResumeGuard) and its snapshot is
     * published; a new session, new credentials (reset) or a dead relay restarts it.
     */
    private fun shareRound() {
        val share = com.torbeza.vpn.share.ShareRuntime
        val wanted = share.requested.value && _state.value == VpnState.CONNECTED && !stopRequested
        // Closes the relay when sharing is no longer wanted, the relay died, the reset token
        // changed, or it belongs to an older connection. For example, after a connect moves
        // shareEpoch from 3 to 4, a relay started at 3 is closed, and a new one can start in this
        // same call.
        relay?.let { r -> if (!wanted || !r.alive() || r.token != share.reset.get() || relayEpoch != shareEpoch) closeRelay() }
        if (!wanted) return
        // A running relay only refreshes the published snapshot, keeping the choices already
        // shown.
        relay?.let { share.status.value = it.snapshot().copy(choices = share.status.value.choices); return }
        val consent = share.consent.get()
        val found = com.torbeza.vpn.share.HotspotDiscovery.find(this, share.manualGateway())
        when (shareGuard.observe(consent, true, found.endpoint)) {
            com.torbeza.vpn.share.ShareResumeGuard.Decision.ALLOW -> startShare(found.endpoint!!, found.choices)
            com.torbeza.vpn.share.ShareResumeGuard.Decision.REQUIRE_CONSENT -> share.disableIfCurrent(consent, share.reset.get())
            // WAIT publishes discovery's message, diagnostic and choices without starting a relay.
            com.torbeza.vpn.share.ShareResumeGuard.Decision.WAIT ->
                share.status.value = com.torbeza.vpn.share.ShareStatus(found.message, diagnostic = found.diagnostic, choices = found.choices)
        }
    }

    /** Starts the relay on endpoint towards the tunnel's SOCKS port, with the hotspot credentials. */
    internal fun startShare(endpoint: com.torbeza.vpn.share.ShareEndpoint, choices: List<String> = emptyList()) {
        // No relay starts without a session profile.
        val profile = TunnelSession.profile ?: return
        val reset = com.torbeza.vpn.share.ShareRuntime.reset.get()
        // The sequence, epoch, profile, capture, port and reset token are fixed at creation, so
        // the check and callback can later test them against the live session through
        // shareAuthorized.
        val seq = ++shareSeq
        val port = TunnelEngine.SOCKS_PORT
        val r = com.torbeza.vpn.share.HotspotRelay(
            endpoint, port, reset, app.settings.hotspotUser, app.settings.hotspotPass,
            ShareAuthorizedCheck(this, seq, shareEpoch, profile, capture, port, reset),
            ShareRelayCallback(this, seq, shareEpoch, profile, capture, port, reset),
        )
        r.start()
        // The relay is stored only after start returns.
        relay = r; relayEpoch = shareEpoch
        EventLog.add("Partage : relais sur ${endpoint.address.hostAddress} (HTTP ${r.httpPort}, SOCKS ${r.socksPort})")
        com.torbeza.vpn.share.ShareRuntime.status.value = r.snapshot().copy(choices = choices)
    }

    /** The running relay, for approving peers from the share section. */
    internal fun shareRelay() = relay

    /**
     * Close errors are ignored, and the reference is cleared in every case.
     */
    private fun closeRelay() { relay?.let { runCatching { it.close() } }; relay = null }

    /**
     * Sharing is allowed only while connected and not stopping, for the current epoch, the same
     * profile, the same capture object and the current SOCKS port.
     */
    fun shareAuthorized(seq: Int, epoch: Long, profile: Profile, capture: UsageCapture?, port: Int, reset: Long): Boolean =
        !stopRequested && state.value == VpnState.CONNECTED && epoch == shareEpoch &&
            TunnelSession.profile == profile && this.capture === capture && port == TunnelEngine.SOCKS_PORT

    private suspend fun sync() {
        // A missing capture becomes the "VPN non connecté" error, and every error is published as
        // syncStatus text rather than thrown.
        syncStatus.value = runCatching {
            val c = capture ?: error("VPN non connecté")
            app.api.call("heartbeat", rightsBody(c.bootstrap), c.owner, TunnelEngine.SOCKS_PORT)
            "La consommation a été transmise au serveur."
        }.getOrElse { Messages.of(it) }
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Per-callback memory of a loss not yet followed by a restart.
            private var lost = false
            override fun onAvailable(network: Network) {
                EventLog.add("Réseau disponible")
                recoveryWake.trySend(Unit)
                // Back after a loss: the engine's sockets belonged to the old network.
                if (lost && state.value == VpnState.CONNECTED) {
                    // The transport only labels the restart: Wi-Fi, otherwise mobile, or inconnu
                    // when there are no capabilities.
                    val kind = cm.getNetworkCapabilities(network)?.let {
                        if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "Wi-Fi" else "mobile"
                    } ?: "inconnu"
                    scope.launch { restartOnNetworkAvailable(this@TunnelVpnService, kind) }
                }
                // Cleared after every onAvailable, whether or not a restart was launched.
                lost = false
            }
            override fun onLost(network: Network) {
                EventLog.add("Réseau perdu")
                lost = true
                recoveryWake.trySend(Unit)
                // Another network took over at once: move the tunnel onto it.
                if (state.value == VpnState.CONNECTED && hasPhysicalNetwork()) {
                    // Cleared because the restart is already launched here, so the following
                    // onAvailable does not launch another.
                    lost = false
                    scope.launch { restartOnNetworkLost(this@TunnelVpnService) }
                }
            }
        }
        // If registration throws, networkCallback stays null and onDestroy has nothing to
        // unregister.
        runCatching { cm.registerDefaultNetworkCallback(cb); networkCallback = cb }
    }

    private suspend fun shutdown() {
        // Set first, so monitor, restartTunnel and scheduleNetworkReconnect stop acting while the
        // teardown runs.
        stopRequested = true
        cancelNetworkReconnect()
        monitorJob?.cancel()
        // Teardown waits for any connect in progress to release controlLock.
        controlLock.withLock {
            engine?.stop(); engine = null
            runCatching { tun?.close() }; tun = null
        }
        // The relay is closed and the share session ended outside the lock.
        closeRelay()
        com.torbeza.vpn.share.ShareRuntime.endSession()
        Diagnostics.markStopped(this)
        EventLog.add("Service VPN arrêté", now = true)
        _killActive.value = false
        _networkWaiting.value = false
        _connectedAt.value = null
        _connectedOwner.value = ""
        _state.value = VpnState.DISCONNECTED
        // stopSelf leads to onDestroy, which runs its own teardown again.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Android calls onRevoke when the VPN permission is withdrawn; it goes through the same
     * shutdown as a stop.
     */
    override fun onRevoke() { scope.launch { shutdown() } }

    override fun onDestroy() {
        // Teardown here does not take controlLock, since onDestroy cannot suspend.
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        engine?.stop(); engine = null
        runCatching { tun?.close() }; tun = null
        scope.cancel()
        if (running === this) running = null
        _serviceRunning.value = false
        // An ERROR is kept, so the UI can still show lastError after the service is gone.
        if (_state.value != VpnState.ERROR) _state.value = VpnState.DISCONNECTED
        super.onDestroy()
    }
}
