/*
 * Runs SlowDNS by launching one to four dnstt child processes, each bound to its own local port
 * with its own NS domain and resolver, then opening an SshEngine session through those ports.
 * start holds a Mutex, ends any earlier run, launches the processes in order, and hands the first
 * port to SshEngine as primary and the rest as extra tunnels. The process list, log list and ssh
 * reference are the shared state that isAlive, pid, diagnostics and observation read and that
 * stop clears. Any failure in start calls stop before rethrowing, so no half-built run is left
 * behind.
 */
package com.torbeza.vpn.engine

import android.content.Context
import android.os.Looper
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.service.Diagnostics
import com.torbeza.vpn.service.EventLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * SlowDNS (dnstt) :
 *  1. lance `libdnstt.so`, client qui crée un tunnel vers le serveur via
 *     des requêtes DNS,
 *  2. puis ouvre la session SSH *à l'intérieur* de ce tunnel.
 *
 *  Tunnels dnstt parallèles, CHACUN piloté par son couple NS + résolveur
 *  (rotation en round-robin des listes configurées), tous consommés par le
 *  SshEngine en mode multi-tunnel. Échec d'un tunnel secondaire →
 *  tunnel sauté, jamais bloquant.
 */
class SlowDnsEngine(private val ctx: Context) : TunnelEngine {

    /**
     * Kept in launch order, so index 0 is always the required first tunnel that isAlive and pid
     * check; copy-on-write lets readers iterate while start appends.
     */
    private val procs = CopyOnWriteArrayList<Process>()  // toutes les instances dnstt
    /**
     * One buffer per process, at the same index as procs, read by diagnostics.
     */
    private val logs = CopyOnWriteArrayList<LogBuffer>()
    @Volatile private var ssh: SshEngine? = null
    private val lock = Mutex()

    override suspend fun start(profile: Profile, socksPort: Int) = lock.withLock {
        // Any previous run is torn down first, and stop empties procs, so a second start does not
        // leave old dnstt processes holding the ports.
        if (procs.isNotEmpty()) stop()
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libdnstt.so")
        if (!bin.exists()) throw IllegalStateException("libdnstt.so introuvable : voir README (binaires natifs)")
        if (profile.nsDomain.isBlank() || profile.pubKey.isBlank())
            throw IllegalArgumentException("Domaine NS et clé publique requis")

        try {
            // Paires (NS, résolveur DNS) — on tourne en round-robin dessus.
            val nsList = list(profile.nsDomain)
            // A missing resolver becomes one empty entry, so the modulo below never divides by
            // zero and pick still receives a value.
            val dnsList = list(profile.dnsResolver).ifEmpty { listOf("") }
            // The longer list sets the count, capped at MAX_TUNNELS: 3 NS and 2 resolvers give 3
            // tunnels, and 6 NS give 4.
            val tunnelCount = maxOf(nsList.size, dnsList.size).coerceIn(1, MAX_TUNNELS)
            val appDnsHint = (NetInfo.underlying(ctx)?.dnsServers ?: emptyList())

            // Étape 1 : lance N dnstt (CHACUN son couple NS + résolveur).
            val usedPorts = mutableListOf<Int>()
            for (i in 0 until tunnelCount) {
                val port = BASE_PORT + i
                // Modulo cycles the shorter list: with 3 NS and 2 resolvers, i=2 pairs the third
                // NS with the first resolver on port 10855.
                val ns = nsList[i % nsList.size]
                val resolver = dnsList[i % dnsList.size]
                val raw = SlowDnsResolver.pick(resolver, profile.host, appDnsHint)
                val tag = if (tunnelCount > 1) " (tunnel n°${i + 1}/$tunnelCount)" else ""
                val resLabel = when {
                    resolver.equals("auto", true) -> "DNS de l'opérateur"
                    resolver.equals("server", true) -> "serveur lui-même"
                    else -> when {
                        resolver.startsWith("8.8.8.8") || resolver.startsWith("8.8.4.4") -> "Google"
                        resolver.startsWith("1.1.1.1") || resolver.startsWith("1.0.0.1") -> "Cloudflare"
                        resolver.startsWith("9.9.9.9") -> "Quad9"
                        resolver.isBlank() -> "défaut"
                        else -> "autre"
                    }
                }
                EventLog.add(
                    "SlowDNS : résolveur DNS $raw (famille : $resLabel), domaine NS $ns$tag"
                )

                Ports.awaitFree(port, 8_000)
                val pb = ProcessBuilder(
                    bin.absolutePath, "-udp", raw,
                    "-pubkey", profile.pubKey, ns, "127.0.0.1:$port",
                )
                pb.environment()["SSL_CERT_DIR"] = "/system/etc/security/cacerts"
                // Go runtime settings for the child: a collection at 50% heap growth, a 64 MiB
                // soft memory limit, and at most two threads running Go code at once.
                pb.environment()["GOGC"] = "50"
                pb.environment()["GOMEMLIMIT"] = "64MiB"
                pb.environment()["GODEBUG"] = "madvdontneed=1"
                pb.environment()["GOMAXPROCS"] = "2"
                // stderr is merged into stdout, so one LogBuffer stream captures both.
                val proc = pb.redirectErrorStream(true).start()
                procs += proc
                LogBuffer().also { it.attach(proc, "dnstt-log-$i"); logs += it }
                // Le 1er tunnel est OBLIGATOIRE. Les suivants en tolérance
                // courte : un échec = tunnel sauté, jamais un VPN raté.
                if (i == 0) {
                    // This call has no catch, so a failure on the first tunnel reaches the outer
                    // catch and aborts the whole start.
                    Ports.awaitOpen(port) { proc.isAlive }
                } else {
                    try { Ports.awaitOpen(port, 6_000) { proc.isAlive } }
                    catch (_: Throwable) {
                        EventLog.add("SlowDNS : tunnel n°${i + 1} non démarré, on continue sans lui")
                    }
                }
                // Tunnel 0 is always kept, because reaching this line means it opened; later ports
                // are kept only if they are listening, so a skipped tunnel never reaches
                // SshEngine.
                if (i == 0 || Ports.isListening(port)) usedPorts += port
            }
            EventLog.add("SlowDNS : dnstt lancé, ouverture de la session SSH dans le tunnel DNS")

            // Étape 2 : session SSH via les N tunnels (multi-tunnel si N>1).
            val ssh = SshEngine(
                "127.0.0.1", usedPorts.first(), usedPorts.drop(1),
                if ((ctx.applicationContext as KalaApp).settings.adblock) ctx else null,
            )
            // Stored before ssh.start so that, if start throws, stop() in the catch also stops
            // this session.
            this@SlowDnsEngine.ssh = ssh
            ssh.start(profile, socksPort)
        } catch (e: Throwable) {
            stop(); throw e
        }
    }

    /**
     * Splits on commas, semicolons or spaces and drops empty pieces: "a.com, b.com" gives two
     * entries.
     */
    private fun list(s: String): List<String> =
        s.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Only the first dnstt process and the SSH session decide liveness; dead secondary tunnels do
     * not.
     */
    override fun isAlive() = procs.firstOrNull()?.isAlive == true && ssh?.isAlive() == true
    override fun pid(): Long? = Diagnostics.pidOf(procs.firstOrNull())

    // Instantané slow-path : nombre de dnstt vivants et état de la session SSH.
    internal fun observation(): String {
        val alive = procs.count { it.isAlive }
        val ssh = ssh?.slowSnapshot() ?: "SSH N/D"
        return "DNSTT actifs $alive/${procs.size} · $ssh"
    }

    /**
     * Keeps the last three non-blank lines of each buffer, prefixed with the buffer index only
     * when several tunnels exist.
     */
    override fun diagnostics(): String = logs.mapIndexed { i, b ->
        b.text().lines().filter { it.isNotBlank() }.takeLast(3)
            .joinToString("\n") { if (logs.size > 1) "[$i] $it" else it }
    }.joinToString("\n")

    override fun stop() {
        ssh?.stop(); ssh = null
        // The lists are copied and then cleared, so later reads see an empty run while the old
        // processes are still being killed.
        val toKill = procs.toList(); procs.clear(); logs.clear()
        if (toKill.isEmpty()) return
        // Délai de grâce avant destroy() ; jamais de sommeil sur le thread principal.
        val reap = { runCatching { Thread.sleep(GRACE_MS) }; toKill.forEach { it.destroy() } }
        // On the main thread, the GRACE_MS wait runs on a daemon thread; elsewhere, including the
        // calls from start, stop blocks for the full 2.5 s before destroy().
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread(reap, "dnstt-stop").apply { isDaemon = true }.start()
        } else reap()
    }

    private companion object {
        // Ports locaux des dnstt : BASE_PORT, BASE_PORT + 1, ...
        const val BASE_PORT = 10853
        /**
         * This cap puts the local ports in the range 10853 to 10856.
         */
        const val MAX_TUNNELS = 4
        const val GRACE_MS = 2_500L
    }
}
