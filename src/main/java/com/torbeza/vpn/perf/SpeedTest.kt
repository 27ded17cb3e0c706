/*
 * Measures latency and throughput, either directly or through the tunnel, and reports progress to
 * a Listener as it goes. run keeps the tunnel service from restarting for the whole test. runInner
 * then takes timed GET pings, then pings on new connections, then a download and an upload phase.
 * Each phase goes through transfer, where parallel worker coroutines add bytes to one shared
 * counter and a sampling loop turns that counter into Mb/s until a fixed deadline. If no ping
 * succeeds, the test stops before any throughput phase.
 */
package com.torbeza.vpn.perf

import com.torbeza.vpn.net.Http
import com.torbeza.vpn.service.TunnelVpnService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext

/**
 * Test de débit + latence (direct ↔ via VPN).
 *
 *  - Latence : GETs timés réels vers gstatic (204) → médiane + GIGUE, puis quelques GETs sur
 *    connexions neuves.
 *  - Débit : téléchargement (plusieurs flux GET) puis envoi (plusieurs flux POST), chacun pendant
 *    la durée demandée ; pic et moyenne en Mb/s.
 */
object SpeedTest {
    /**
     * pingMs and jitterMs come from the successful pings only. error is set in two cases: no ping
     * answered, or both the download and the upload have no peak. The per-direction errors can be
     * filled even when that direction produced numbers.
     */
    data class Result(
        val pingMs: Long?, val jitterMs: Double?, val failedPings: Int,
        val downPeak: Double?, val downAvg: Double?, val upPeak: Double?, val upAvg: Double?,
        val error: String?,
        val downError: String? = null, val upError: String? = null,
        /** Latence SOUS charge téléchargement (probes gstatic en parallèle) — bufferbloat. */
        val loaded: PerfStats.Latency? = null,
        /** Latence des CONNEXIONS NEUVES (Connection: close), mesurée avant le téléchargement. */
        val idleNew: PerfStats.Latency? = null,
        /** Nom lisible du serveur de téléchargement effectivement utilisé (repli automatique). */
        val server: String? = null
    )

    /**
     * Phases are reported in declaration order. DONE is also sent straight after LATENCY when
     * every ping failed.
     */
    enum class Phase { LATENCY, DOWNLOAD, UPLOAD, DONE }

    /**
     * Every callback is made from a Dispatchers.IO thread, because run switches context before
     * doing any work. Implementations must move to their own thread if they touch UI state.
     */
    interface Listener {
        /** Débit instantané en Mb/s, rafraîchi toutes les ~250 ms. */
        fun onLive(mbps: Double)
        fun onPhase(phase: Phase)
        fun onPing(ms: Long)
        fun onTick(elapsedMs: Long, totalMs: Long) {}
        /** Étape terminée (peak/avg en Mb/s, null si échec). */
        fun onStepDone(phase: Phase, peak: Double?, avg: Double?) {}
    }

    // The setting kala.perf.base (a system property) points the test at another server; unset, these stand.
    private val PING_URL get() = System.getProperty("kala.perf.base")?.plus("/generate_204") ?: "https://www.gstatic.com/generate_204"
    private val UP_URL get() = System.getProperty("kala.perf.base")?.plus("/__up") ?: "https://speed.cloudflare.com/__up"
    /** Serveurs de téléchargement ; l'ordre de cette liste donne la PRIORITÉ DE REPLI. Un serveur
     *  qui répond HTTP ≠ 200, ou qui échoue avant tout octet reçu, fait passer au suivant. */
    private val DOWN_SERVERS get() = System.getProperty("kala.perf.base")?.let { listOf("Local" to "$it/__down?bytes=25000000") } ?: listOf(
        "Cloudflare" to "https://speed.cloudflare.com/__down?bytes=25000000",
        "Hetzner" to "https://speed.hetzner.de/100MB.bin",
        "OVH" to "https://proof.ovh.net/files/100Mb.dat",
        "CacheFly" to "https://cachefly.cachefly.net/100mb.test"
    )
    /**
     * Download runs four parallel streams and upload runs three. PINGS is the number of timed
     * pings after the warm-up request.
     */
    private const val DOWN_STREAMS = 4
    private const val UP_STREAMS = 3
    private const val PINGS = 8
    /**
     * Each POST carries 262144 bytes, which is 256 KiB. An upload is only counted once the whole
     * body has been sent and acknowledged.
     */
    private const val UP_CHUNK = 262144

    suspend fun run(
        tunnel: Boolean,
        seconds: Int,
        l: Listener
    ): Result = withContext(Dispatchers.IO) {
        // Restarts are held for 20 s before the test starts. They are released in finally, so
        // success, failure and cancellation all free the hold.
        if (tunnel) TunnelVpnService.holdRestarts(20_000L)
        try {
            runInner(tunnel, seconds, l)
        } finally {
            if (tunnel) TunnelVpnService.releaseRestarts()
        }
    }

    private suspend fun runInner(tunnel: Boolean, seconds: Int, listener: Listener): Result = coroutineScope {
        // The duration is clamped to 5–60 s. For example, 3 gives 5000 ms and 120 gives 60000 ms.
        val totalMs = seconds.coerceIn(5, 60) * 1000L

        // --- Latence : GETs timés réels vers gstatic. ---
        listener.onPhase(Phase.LATENCY)
        // GET d'échauffement : son échec ne fournit qu'un message d'erreur de repli.
        var pingErr: String? = null
        // The warm-up duration is thrown away and never enters rtts. Only its error is kept, as a
        // fallback message.
        try { timedGet(tunnel) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            pingErr = describe(e)
        }
        val rtts = mutableListOf<Long>()
        var fails = 0
        repeat(PINGS) {
            ensureActive()
            // Before each ping the restart hold is renewed for 15 s, so a slow series of pings
            // stays covered.
            if (tunnel) TunnelVpnService.holdRestarts(15_000)
            try {
                val ms = timedGet(tunnel)
                rtts += ms
                listener.onPing(ms)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { fails++; pingErr = pingErr ?: describe(e) }
        }
        val lat = PerfStats.latency(rtts, fails)
        // --- Latence des connexions neuves (Connection: close), seulement si le réseau a répondu. ---
        val freshRtts = mutableListOf<Long>()
        var freshFails = 0
        // New-connection pings only run when at least one normal ping succeeded.
        if (rtts.isNotEmpty()) {
            repeat(4) {
                ensureActive()
                if (tunnel) TunnelVpnService.holdRestarts(15_000)
                try {
                    freshRtts += timedGet(tunnel, fresh = true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) { freshFails++ }
            }
        }
        // idleNew is null only when that loop was skipped. Four failures still produce a latency
        // summary that records those failures.
        val idleNew = if (freshRtts.isNotEmpty() || freshFails > 0)
            PerfStats.latency(freshRtts, freshFails) else null

        // Si aucune réponse ping, inutile d'attaquer le débit : on remonte l'erreur.
        if (rtts.isEmpty()) {
            listener.onPhase(Phase.DONE)
            // When no ping answered, only fails and the error message are filled in; every
            // measurement is null.
            return@coroutineScope Result(null, null, fails, null, null, null, null,
                pingErr ?: "aucune réponse")
        }

        // --- Téléchargement (plusieurs flux). ---
        ensureActive()
        listener.onPhase(Phase.DOWNLOAD)
        // Any failure except cancellation becomes a Transfer that holds only an error, so the
        // upload still runs. Cancellation is rethrown so that the whole scope stops.
        val down = try { transfer(download = true, tunnel, totalMs, listener) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Transfer(null, null, describe(e))
        }
        // Résultat du téléchargement connu AVANT l'envoi.
        listener.onStepDone(Phase.DOWNLOAD, down.peak, down.avg)

        // --- Envoi (plusieurs flux POST). ---
        ensureActive()
        listener.onPhase(Phase.UPLOAD)
        val up = try { transfer(download = false, tunnel, totalMs, listener) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Transfer(null, null, describe(e))
        }
        listener.onStepDone(Phase.UPLOAD, up.peak, up.avg)

        listener.onPhase(Phase.DONE)
        // The overall error appears only if both directions failed, chosen in the order download,
        // upload, ping. For example, if the download fails and the upload succeeds, err is null
        // but downError keeps the cause.
        val err = if (down.peak == null && up.peak == null) (down.error ?: up.error ?: pingErr) else null
        Result(lat.medianMs, lat.jitterMs, fails, down.peak, down.avg, up.peak, up.avg, err,
            downError = down.error, upError = up.error, loaded = down.loaded, idleNew = idleNew, server = down.server)
    }

    /**
     * GET HTTP timé vers gstatic (204) : DNS+TCP+TLS+en-têtes+corps, en ms. [fresh] demande une
     * connexion neuve (Connection: close). [conns] suit la connexion pendant l'appel pour pouvoir
     * la couper de l'extérieur. Lève si le réseau est coupé ou si la réponse n'est pas 2xx.
     */
    private fun timedGet(tunnel: Boolean, fresh: Boolean = false, timeoutMs: Int = 6000, conns: MutableList<HttpURLConnection>? = null): Long {
        // The timed span covers opening the connection, connecting, the response headers and
        // reading the whole body.
        val t0 = System.nanoTime()
        val c = Http.open(PING_URL, tunnel)
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        c.useCaches = false
        if (fresh) c.setRequestProperty("Connection", "close")
        // While in conns, the connection can be disconnected from outside by transfer's cleanup.
        // It is removed again in finally, whatever the outcome.
        conns?.add(c)
        try {
            val code = c.responseCode
            // The body is read before the status check. For codes of 400 and above,
            // HttpURLConnection's inputStream itself throws before the range check is reached.
            c.inputStream.use { it.readBytes() }
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally { conns?.remove(c); c.disconnect() }
        // Nanoseconds are cut to whole milliseconds by integer division, so 42_700_000 ns gives
        // 42.
        return (System.nanoTime() - t0) / 1_000_000
    }

    /**
     * Transfert sur N flux parallèles (4 en téléchargement, 3 en envoi) démarrés à 150 ms
     * d'intervalle, échantillonné toutes les ~250 ms par [SpeedMath.Meter] jusqu'à l'échéance
     * [totalMs]. En téléchargement, deux sondes mesurent en parallèle la latence sous charge.
     * Sans aucun octet reçu, le résultat porte la dernière erreur observée.
     */
    private suspend fun transfer(download: Boolean, tunnel: Boolean, totalMs: Long, listener: Listener): Transfer = coroutineScope {
        // Dernière erreur réelle observée (IO actif uniquement).
        val lastErr = AtomicReference<String?>(null)
        // Serveur de téléchargement COURANT dans DOWN_SERVERS ; readOnce le fait avancer en cas d'échec.
        val serverIdx = AtomicInteger(0)
        // This holds the name of the first download server that answered 200. It stays null during
        // the upload.
        val annonceur = AtomicReference<String?>(null)   // nom du serveur effectivement mesuré
        val total = AtomicLong(0)                 // compteur d'octets partagé par les flux
        // A copy-on-write list lets streams add and remove connections while the cleanup in
        // finally iterates it without locking.
        val conns = CopyOnWriteArrayList<HttpURLConnection>()   // pour les couper tous ensemble
        // Latence SOUS CHARGE (téléchargement uniquement).
        val loadedRtts = CopyOnWriteArrayList<Long>()
        val loadedFails = AtomicInteger(0)
        val t0 = System.nanoTime()
        // For example, totalMs = 10000 puts the deadline 10^10 ns after t0.
        val deadline = t0 + totalMs * 1_000_000   // fin dure de la fenêtre mesurée
        val streams = (if (download) DOWN_STREAMS else UP_STREAMS)
        // Streams start 0, 150, 300 and 450 ms apart. Each one repeats single requests until the
        // deadline.
        val workers = List(streams) { i ->
            async(Dispatchers.IO) {
                kotlinx.coroutines.delay(i * 150L)
                while (isActive && System.nanoTime() < deadline) {
                    try {
                        if (download) readOnce(tunnel, total, conns, { System.nanoTime() >= deadline }, serverIdx, annonceur)
                        else writeOnce(tunnel, total, conns, { System.nanoTime() >= deadline })
                    } catch (e: Exception) {
                        // An error is recorded, followed by a 400 ms pause, only while the window
                        // is still open. Failures caused by the cleanup disconnecting at the
                        // deadline are not recorded.
                        if (isActive && System.nanoTime() < deadline) {
                            lastErr.set(describe(e))
                            kotlinx.coroutines.delay(400)
                        }
                    }
                }
            }
        }
        // Sondes de latence sous charge (pas à l'envoi), sur connexions neuves.
        val prober = if (!download) emptyList() else List(2) { i ->
            async(Dispatchers.IO) {
                // The two probes first fire at 1750 ms and 2000 ms. After that, each waits 300 ms
                // between requests, plus the request's own time. A result that arrives after the
                // deadline is discarded.
                kotlinx.coroutines.delay((i + 1) * 250L + 1500)
                while (isActive && System.nanoTime() < deadline) {
                    try {
                        val ms = timedGet(tunnel, fresh = true, timeoutMs = 3500, conns = conns)
                        if (isActive && System.nanoTime() < deadline) loadedRtts.add(ms)
                    } catch (e: Exception) { if (isActive && System.nanoTime() < deadline) loadedFails.incrementAndGet() }
                    kotlinx.coroutines.delay(300)
                }
            }
        }
        val meter = SpeedMath.Meter()
        // The meter is seeded with (0 ms, 0 bytes), so the first real sample already has a span to
        // measure a rate over.
        meter.add(0, 0)   // point d'origine de la courbe

        // Échantillonnage toutes les ~250 ms, sans dépasser l'échéance : débit live et progression.
        try {
            if (isActive && System.nanoTime() < deadline) {
                // The wait is 250 ms or the time left, whichever is shorter, but never below 1 ms.
                // With 100 ms left the wait is 100 ms; with 0.3 ms left it is 1 ms.
                kotlinx.coroutines.delay(minOf(250L, ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)))
                while (true) {
                    ensureActive()
                    // The restart hold is renewed at every sample, so it lasts as long as the
                    // transfer.
                    if (tunnel) TunnelVpnService.holdRestarts(15_000)
                    val elapsed = (System.nanoTime() - t0) / 1_000_000
                    meter.add(elapsed, total.get())
                    listener.onLive(meter.liveMbps() ?: 0.0)
                    // The elapsed time is clamped to totalMs, so reported progress never goes past
                    // the total.
                    listener.onTick(minOf(elapsed, totalMs), totalMs)
                    // The break comes after sampling. This means the last sample is taken at or
                    // after the deadline.
                    if (!isActive || System.nanoTime() >= deadline) break
                    kotlinx.coroutines.delay(minOf(250L, ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)))
                }
            }
        } finally {
            // Coupe/libère TOUJOURS les flux — aussi sur CancellationException.
            workers.forEach { it.cancel() }
            prober.forEach { it.cancel() }
            conns.forEach { runCatching { it.disconnect() } }
        }
        // Attendre la fin réelle des flux avant de rendre le résultat.
        ensureActive()
        (workers + prober).joinAll()
        // Aucun octet reçu : échec avec la dernière erreur observée.
        if (total.get() == 0L || meter.averageMbps() == null) return@coroutineScope Transfer(null, null, lastErr.get() ?: "aucune donnée reçue")
        val loaded = if (download && (loadedRtts.isNotEmpty() || loadedFails.get() > 0))
            PerfStats.latency(loadedRtts.toList(), loadedFails.get()) else null
        // lastErr may be non-null here even though measurements exist. It becomes downError or
        // upError in Result.
        Transfer(meter.peakMbps(), meter.averageMbps(), lastErr.get(), loaded, annonceur.get())
    }

    /**
     * When peak is null, avg is also null and error explains why.
     */
    private class Transfer(
        val peak: Double?, val avg: Double?, val error: String?,
        val loaded: PerfStats.Latency? = null,
        /** Serveur effectivement servi (nom lisible). */
        val server: String? = null
    )

    /**
     * Un téléchargement depuis le serveur courant de [serverIdx], jusqu'à la fin du corps ou [over].
     * Une réponse HTTP ≠ 200 fait AVANCER [serverIdx] vers le serveur SUIVANT ; une erreur IO aussi,
     * tant qu'aucun octet n'a encore été compté dans [total]. Le premier serveur qui répond 200 est
     * noté dans [annonceur].
     */
    private fun readOnce(tunnel: Boolean, total: AtomicLong, conns: MutableList<HttpURLConnection>, over: () -> Boolean, serverIdx: AtomicInteger, annonceur: AtomicReference<String?>) {
        /**
         * idx0 is a snapshot of the current server. compareAndSet advances the index only if no
         * other stream has moved it already. So four streams all failing on one server skip one
         * server, not four.
         */
        val idx0 = serverIdx.get()
        /**
         * floorMod wraps the index, so index 4 returns to the first server in the list.
         */
        val (loc, url) = DOWN_SERVERS[Math.floorMod(idx0, DOWN_SERVERS.size)]
        val c = Http.open(url, tunnel)
        c.connectTimeout = 8000; c.readTimeout = 8000; c.useCaches = false
        conns.add(c)
        try {
            val code = c.responseCode
            if (code != 200) {
                serverIdx.compareAndSet(idx0, idx0 + 1)   // ce serveur refuse → le suivant
                throw IOException("HTTP $code ($loc)")
            }
            // The name is recorded only while none has been stored yet.
            if (annonceur.get() == null) annonceur.set(loc)   // premier serveur effectivement servi
            c.inputStream.use { inp ->
                val buf = ByteArray(64 * 1024)
                // over() is checked both before and after each read. Bytes that arrive after the
                // deadline are therefore never counted.
                while (!over()) {
                    val n = inp.read(buf)
                    if (n < 0 || over()) break
                    total.addAndGet(n.toLong())
                }
            }
        } catch (e: IOException) {
            // Erreur réseau avant tout octet reçu → on passe au serveur suivant. Les erreurs
            // "HTTP …" ont déjà fait avancer l'index ci-dessus.
            if (total.get() == 0L) {
                // Only non-HTTP IO errors advance the index here, and only while the shared
                // counter is still zero. Once any stream has counted a byte, IO errors stay on the
                // same server. Exceptions that are not IOException pass through without advancing.
                if (!(e.message ?: "").startsWith("HTTP")) serverIdx.compareAndSet(idx0, idx0 + 1)
            }
            throw e
        } finally { conns.remove(c); runCatching { c.disconnect() } }
    }

    /**
     * The zero-filled buffer is written in 16 KiB pieces. Fixed-length streaming mode sends the
     * body as it is written instead of buffering it first.
     */
    private fun writeOnce(tunnel: Boolean, total: AtomicLong, conns: MutableList<HttpURLConnection>, over: () -> Boolean) {
        val c = Http.open(UP_URL, tunnel)
        c.connectTimeout = 8000; c.readTimeout = 15000; c.useCaches = false
        c.doOutput = true; c.requestMethod = "POST"; c.setFixedLengthStreamingMode(UP_CHUNK)
        conns.add(c)
        try {
            val buf = ByteArray(16 * 1024)
            var sent = 0
            c.outputStream.use { out ->
                while (sent < UP_CHUNK && !over()) {
                    val chunk = minOf(UP_CHUNK - sent, buf.size)
                    out.write(buf, 0, chunk)
                    sent += chunk
                }
            }
            // All UP_CHUNK bytes are added at once, and only if a 2xx reply arrives before the
            // deadline.
            // So the upload counter grows in 262144-byte steps, and a POST that is cut off adds
            // nothing.
            if (!over()) {
                // Valider la réponse ; le corps envoyé n'est compté que s'il a abouti avant la fin.
                val code = c.responseCode
                if (code !in 200..299) throw IOException("HTTP $code (envoi)")
                if (!over()) total.addAndGet(UP_CHUNK.toLong())
                // Failures while draining the reply are ignored, because the bytes have already
                // been counted.
                runCatching { c.inputStream.use { it.readBytes() } }   // drainer la réponse
            }
        } finally { conns.remove(c); runCatching { c.disconnect() } }
    }

    /** Message lisible pour une erreur réseau. */
    private fun describe(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "délai dépassé"
        is UnknownHostException -> "pas d'Internet (forfait sans données ?)"
        else -> e.message?.take(60) ?: e::class.java.simpleName
    }
}
