/*
 * Starts and supervises the Xray child process behind the tunnel engine interface. start takes a
 * generation from the process owner and serialises through the mutex. It waits for any retiring
 * process to exit, then hands off to startLocked. startLocked resolves the server address,
 * prepares the ad-block list, picks a Go runtime budget from a device snapshot, writes a temporary
 * config, launches the binary and waits for the SOCKS port to open. The generation is rechecked
 * after each slow step, so a stop or a newer start makes an older start fail instead of launching.
 * isAlive, pid and diagnostics read the owner's current process and the shared log buffer.
 */
package com.torbeza.vpn.engine

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.service.Diagnostics
import com.torbeza.vpn.service.EventLog
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the libxray.so binary from the app's native library directory.
 */
class XrayEngine(private val ctx: Context) : TunnelEngine {

    // Owns the Xray process; failures while destroying it are ignored.
    private val owner = ProcessOwner<Process>({ it.isAlive }, { runCatching { it.destroy() } })
    /**
     * Collects the process output attached in startLocked; diagnostics returns its text.
     */
    private val log = LogBuffer()
    // Serialises concurrent start calls.
    private val lock = Mutex()

    override suspend fun start(profile: Profile, socksPort: Int) {
        // The stamp is taken before waiting on the mutex and only handed to begin once the lock is
        // held.
        val mine = owner.stamp()
        lock.withLock {
            val transition = owner.begin(mine)
            try {
                withContext(Dispatchers.IO) {
                    // Wait, boundedly, for the previous process to exit.
                    transition.retiring?.let { old ->
                        if (old.isAlive && !old.waitFor(400, TimeUnit.MILLISECONDS)) {
                            // The process gets a 400 ms grace period before the forced kill, then
                            // 800 ms more, so the lock is held for at most about 1.2 s here.
                            old.destroyForcibly()
                            // Bounded: a process stuck in the kernel must not hold the lock forever.
                            if (!old.waitFor(800, TimeUnit.MILLISECONDS)) error("Ancien moteur encore actif")
                        }
                    }
                }
                // A stop or newer start during the wait leaves this generation stale, so it fails
                // before any work is done.
                check(owner.isCurrent(transition.generation)) { "Démarrage annulé" }
                startLocked(profile, socksPort, transition.generation)
            } catch (error: Throwable) {
                // Any failure, including the cancellation checks, aborts this generation; the
                // original error is then rethrown to the caller.
                owner.abort(transition.generation)
                throw error
            }
        }
    }

    /**
     * Runs under the mutex with the generation returned by begin; every save and launch is gated
     * on that generation still being current.
     */
    private suspend fun startLocked(profile: Profile, socksPort: Int, generation: Long) {
        val libFile = File(ctx.applicationInfo.nativeLibraryDir, "libxray.so")
            .takeIf { it.exists() }
            ?: error("libxray.so introuvable : voir README (binaires natifs)")

        // Resolve the server IP ahead of time. With an HTTP proxy the proxy resolves the
        // hostname itself, so the host is passed on unchanged.
        val auth = (ctx.applicationContext as KalaApp).auth
        val serverAddress = withContext(Dispatchers.IO) {
            val host = profile.host
            // IP literals and HTTP-proxy profiles skip resolution entirely.
            if (isIpLiteral(host) || profile.httpProxy.isNotBlank()) return@withContext host

            val cachedIp = auth.cachedIp(host)
            // 21_600_000 ms is 6 hours, so a cached IP saved 5 h ago is used directly, while one
            // saved 7 h ago forces resolution.
            val cachedIpFresh = System.currentTimeMillis() - auth.ipTime(host) < 21_600_000L
            val activeNetworkHandle = runCatching {
                val connectivityManager =
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.activeNetwork?.networkHandle
            }.getOrNull()
            // Host, port and network handle are joined with NUL characters, so switching networks
            // yields a separate pool entry; with no readable network the part is "unknown".
            val key = "$host\u0000${profile.port}\u0000${activeNetworkHandle?.toString() ?: "unknown"}"
            if (cachedIp != null && cachedIpFresh) {
                // Use the fresh cached IP and let the pool refresh the entry.
                dnsPool.refresh(key) {
                    // A resolved address is saved only while this generation is current, so a
                    // cancelled start does not overwrite the cache.
                    resolveAddress(host, profile.port)?.also { resolved ->
                        if (owner.isCurrent(generation)) auth.saveIp(host, resolved)
                    }
                }
                return@withContext cachedIp
            }
            // Fallback order: a fresh resolution first, then any stale cached IP, and otherwise
            // UnknownHostException.
            dnsPool.resolve(key, 6_000L) { resolveAddress(host, profile.port) }
                ?.also { address ->
                    if (owner.isCurrent(generation)) auth.saveIp(host, address)
                }
                ?: cachedIp
                ?: throw UnknownHostException(host)
        }

        val settings = (ctx.applicationContext as KalaApp).settings
        val assetsDir = File(ctx.filesDir, "xray-assets").apply { mkdirs() }

        // Ad blocker: needs geosite.dat copied from the APK assets.
        var adblockActive = settings.adblock
        if (adblockActive) {
            val target = File(assetsDir, "geosite.dat")
            // Copy again when absent or older than the app's last update.
            val appUpdate = runCatching {
                // When package info cannot be read, the time is 0, so the list is copied only if
                // it is missing.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
            }.getOrDefault(0L)
            if (!target.exists() || target.lastModified() < appUpdate) {
                // Copy errors are ignored; the existence check below decides whether the blocker
                // stays on.
                runCatching {
                    ctx.assets.open("geosite.dat").use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
            if (target.exists()) {
                // Size is shown in whole KiB by integer division, e.g. 2,500,000 bytes gives 2441.
                EventLog.add("Bloqueur de publicités actif (liste de ${target.length() / 1024} Ko)")
            } else {
                // Without the list, run without the blocker rather than fail.
                EventLog.add("Bloqueur de publicités : liste absente, désactivé pour cette connexion")
                adblockActive = false
            }
        }

        // Device snapshot for the runtime budget; conservative defaults if it cannot be read.
        val device = runCatching {
            val activityManager =
                ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memory)
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Thermal status exists only from Android Q; older versions count as not severe.
            val thermalSevere = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                powerManager.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
            // True only when neither power saving nor thermal throttling is active.
            val unthrottled = !powerManager.isPowerSaveMode && !thermalSevere
            RuntimePolicy.Device(
                cores = Runtime.getRuntime().availableProcessors(),
                total = memory.totalMem,
                available = memory.availMem,
                lowRam = activityManager.isLowRamDevice(),
                lowMemory = memory.lowMemory,
                powerOk = unthrottled
            )
        }.getOrElse {
            // Fallback reports zero resources, low memory and throttling, steering the policy to
            // its most cautious choice.
            RuntimePolicy.Device(
                cores = 0, total = 0, available = 0,
                lowRam = true, lowMemory = true, powerOk = false
            )
        }
        val eligible = XrayConfig.p0Eligible(profile)
        // The result supplies p0, the Go worker count, GC percent, the memory limit in MiB and a
        // reason string, all used below.
        val runtime = RuntimePolicy.choose(
            profile.protocol,
            profile.mux,
            eligible,
            device
        )
        val p0Active = runtime.p0
        val goProcs = runtime.workers

        val extras = XrayConfig.Extras(
            adblock = adblockActive,
            blockQuic = settings.blockQuic,
            muxConcurrency = settings.muxConcurrency,
            p0Flow = p0Active
        )
        val flowMode = if (p0Active) {
            val concurrency = settings.muxConcurrency
            if (concurrency >= 8) {
                // A concurrency of 9 is logged as 4+5, and 8 as 4+4.
                val left = concurrency / 2
                "MUX réparti ${left}+${concurrency - left} · tampon 16 Kio"
            } else "MUX $concurrency · tampon 16 Kio"
        } else "chemin historique (${runtime.reason})"
        EventLog.add("P0 flux : $flowMode")
        EventLog.add(
            "P1 budget : ${runtime.gc} GC · ${runtime.memoryMiB} Mio limite souple " +
                "· ${device.cores} CPU disponibles · ${runtime.reason}"
        )
        EventLog.add(
            if (profile.httpProxy.isNotBlank()) {
                // Counts the headers parsed from the proxy payload, for the log only.
                val count = XrayConfig.proxyHeaders(profile.httpProxyPayload).size
                "Chemin : Kala → proxy HTTP ($count en-têtes) → serveur"
            } else "Chemin : Kala → serveur (direct, sans proxy HTTP)"
        )
        // Wait until the SOCKS port is free.
        Ports.awaitFree(socksPort)
        // Checked again because waiting for the port may have let a stop or newer start happen.
        check(owner.isCurrent(generation)) { "Démarrage annulé" }
        val configFile = File(ctx.filesDir, "xray.json")
        try {
            // The configuration holds the profile's credentials; it is removed once Xray is up.
            configFile.writeText(XrayConfig.build(profile, socksPort, serverAddress, extras))
            // The launch is tied to this generation so the owner can tell this process apart from
            // a retiring one.
            val process = owner.launch(generation) {
                ProcessBuilder(libFile.absolutePath, "run", "-c", configFile.absolutePath)
                    .directory(ctx.filesDir)
                    .apply {
                        // Points the binary at the system CA certificate store.
                        environment()["SSL_CERT_DIR"] = "/system/etc/security/cacerts"
                        environment()["XRAY_LOCATION_ASSET"] = assetsDir.absolutePath
                        // Go runtime limits from the P1 budget.
                        environment()["GOGC"] = runtime.gc.toString()
                        // For example, a memoryMiB of 256 gives "256MiB".
                        environment()["GOMEMLIMIT"] = "${runtime.memoryMiB}MiB"
                        // Return freed memory to the system promptly.
                        environment()["GODEBUG"] = "madvdontneed=1"
                        // At most as many CPUs as the budget allows.
                        environment()["GOMAXPROCS"] = goProcs.toString()
                        EventLog.add("H5 moteur : budget Xray $goProcs workers Go")
                    }
                    .redirectErrorStream(true).start()
            }
            // Fresh ad counter for each connection, before the bridge can emit any log.
            AdStats.reset()
            if (adblockActive) {
                // Only with the blocker active is each log line also fed to the ad counter.
                log.attach(process, "xray-log") { line -> AdStats.feed(line) }
            } else {
                log.attach(process, "xray-log")
            }
            // Waiting ends early when the predicate turns false, which happens when the process
            // dies or the generation goes stale.
            Ports.awaitOpen(socksPort, alive = {
                owner.isCurrent(generation) && process.isAlive
            })
            // The port may open just as the process exits or a stop arrives, so both are confirmed
            // once more.
            check(owner.isCurrent(generation) && process.isAlive) { "Xray s'est arrêté juste après son démarrage" }
        } catch (error: Throwable) {
            // Removes the credentials file on any failure before rethrowing.
            configFile.delete()
            throw error
        }
        // Xray has read the configuration by now.
        configFile.delete()
    }

    /**
     * Four dot-separated groups of one to three digits count as IPv4, and any colon counts as an
     * IPv6 literal.
     */
    private fun isIpLiteral(h: String): Boolean =
        h.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) || h.contains(':')

    // Prefers IPv4; with several candidates, picks the first of up to four that accepts a TCP connection.
    private fun resolveAddress(host: String, port: Int): String? {
        // A lookup failure throws here and propagates to the pool's caller.
        val all = InetAddress.getAllByName(host).toList()
        val candidates = all.filterIsInstance<Inet4Address>().ifEmpty { all }
        // Probing runs only with several candidates; each TCP attempt may take up to 1500 ms, so
        // four unreachable ones cost about 6 s.
        if (candidates.size > 1) {
            val reachable = candidates.take(4).firstOrNull { address ->
                runCatching {
                    Socket().use { socket -> socket.connect(InetSocketAddress(address, port), 1500) }
                }.isSuccess
            }
            // If no candidate accepts a connection, the first one is still returned.
            return reachable?.hostAddress ?: candidates.first().hostAddress
        }
        // Returns null only when the lookup yields no addresses.
        return candidates.firstOrNull()?.hostAddress
    }

    /**
     * False when the owner holds no process.
     */
    override fun isAlive(): Boolean = owner.get()?.isAlive == true

    override fun pid(): Long? = Diagnostics.pidOf(owner.get())

    override fun diagnostics(): String = log.text()

    override fun stop() {
        // Does not take the mutex; a start in progress sees its generation turn stale at its next
        // check.
        owner.stop()
    }

    companion object {
        /**
         * Kept in the companion, so every XrayEngine instance shares one DNS pool and its entries.
         */
        private val dnsPool = DnsPool()
    }
}
