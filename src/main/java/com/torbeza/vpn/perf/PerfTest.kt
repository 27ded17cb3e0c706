/*
 * Runs a network performance check either through the tunnel or directly, passing the tunnel flag
 * to Http.open on every request. run first times one cold request, then a series of warm requests
 * whose timings go to PerfStats.latency, then a download and an upload to measure throughput, and
 * reports each phase through onStep. Each request catches its own failure, and describe turns it
 * into a short French message instead of aborting the run. The finished report is returned as text
 * and also logged on a single line.
 */
package com.torbeza.vpn.perf

import com.torbeza.vpn.net.Http
import com.torbeza.vpn.service.EventLog
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Test de performance : latence (connexion + TLS, requêtes multiples) et
 * débit descendant/montant, via le VPN ou en direct.
 *
 * Points de mesure : Cloudflare pour le débit (speed.cloudflare.com) et
 * gstatic 204 pour la latence.
 */
object PerfTest {
    // The setting kala.perf.base (a system property) points the test at another server; unset, these stand.
    private val PING_URL get() = System.getProperty("kala.perf.base")?.plus("/generate_204") ?: "https://www.gstatic.com/generate_204"
    private val DOWN_URL get() = System.getProperty("kala.perf.base")?.plus("/__down?bytes=25000000") ?: "https://speed.cloudflare.com/__down?bytes=25000000"
    private val UP_URL get() = System.getProperty("kala.perf.base")?.plus("/__up") ?: "https://speed.cloudflare.com/__up"
    /**
     * Number of warm latency requests, also used as the denominator of the failed-request count in
     * the report.
     */
    private const val PINGS = 10
    private const val UP_BYTES = 3_000_000
    /**
     * Cap on reading the download once its first chunk arrives, so the download can stop before
     * the body is fully read.
     */
    private const val DOWN_MAX_MS = 8_000L

    suspend fun run(tunnel: Boolean, onStep: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            val sb = StringBuilder()
            val label = if (tunnel) "Via le VPN" else "Sans VPN (direct)"
            onStep("Latence…")
            // 1re requête = connexion + TLS, mesurée à part
            var coldError: String? = null
            // The first request pays for connection and TLS setup, so it is timed separately and
            // kept out of the latency statistics. Its error also seeds lastError.
            val coldMs = try {
                timedGet(tunnel)
            } catch (e: Exception) {
                coldError = describe(e)
                null
            }
            val times = mutableListOf<Long>()
            var failed = 0
            var lastError: String? = coldError
            repeat(PINGS) {
                // Checking between requests lets a cancelled coroutine stop after at most one more
                // request instead of finishing the whole series.
                currentCoroutineContext().ensureActive()
                try {
                    times += timedGet(tunnel)
                } catch (e: Exception) {
                    failed++
                    lastError = describe(e)
                }
            }
            val lat = PerfStats.latency(times, failed)
            currentCoroutineContext().ensureActive()
            onStep("Débit descendant…")
            val down = measureDown(tunnel)
            currentCoroutineContext().ensureActive()
            onStep("Débit montant…")
            val up = measureUp(tunnel)

            sb.appendLine(label)
            sb.appendLine("  1re requête (connexion + TLS) : ${coldMs?.let { "$it ms" } ?: "échec (${coldError ?: "?"})"}")
            sb.appendLine("  Latence d'une requête HTTPS : min ${format(lat.minMs)} · médiane ${format(lat.medianMs)} · max ${format(lat.maxMs)} ms (${lat.samples} mesures)")
            sb.appendLine("  Gigue : ${lat.jitterMs?.let { "%.0f".format(Locale.US, it) } ?: "—"} ms · requêtes échouées : ${lat.failed}/$PINGS (${lat.failedPercent} %)" +
                    if (lat.failed > 0 && lastError != null) " — $lastError" else "")
            sb.appendLine("  Descendant : ${formatSpeed(down)}")
            sb.append("  Montant : ${formatSpeed(up)}")
            val result = sb.toString()
            EventLog.add("Test de performance — " +
                    result.replace("\n  ", " · ").replace('\n', ' '))
            result
        }

    private fun timedGet(tunnel: Boolean): Long {
        val t0 = System.nanoTime()
        val conn = Http.open(PING_URL, tunnel)
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.useCaches = false
        // Reading responseCode sends the request and waits for the headers. The body is drained
        // before the status check, so the measured time covers the whole response.
        val code = conn.responseCode
        conn.inputStream.use { it.readBytes() }
        if (code !in 200..299) throw IOException("HTTP $code")
        return (System.nanoTime() - t0) / 1_000_000
    }

    private class Speed(val mbps: Double?, val bytes: Long, val ms: Long, val error: String?)

    private fun measureDown(tunnel: Boolean): Speed {
        return try {
            val conn = Http.open(DOWN_URL, tunnel)
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.useCaches = false
            val code = conn.responseCode
            if (code != 200) return Speed(null, 0, 0, "HTTP $code").also { conn.disconnect() }
            var firstByteAt = 0L
            var measured = 0L
            var total = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    val now = System.nanoTime()
                    // Le 1er bloc reçu lance le chrono ; il n'est pas compté
                    // dans le débit mesuré.
                    if (firstByteAt == 0L) firstByteAt = now else measured += n
                    total += n
                    // The time cap is checked only after a chunk arrives, so a read that blocks
                    // ends only through readTimeout.
                    if (firstByteAt != 0L && (now - firstByteAt) / 1_000_000 >= DOWN_MAX_MS) break
                }
            }
            conn.disconnect()
            // Duration runs from the first chunk to now, matching measured, which also leaves that
            // chunk out. If only one chunk came, measured is 0, mbps returns null and the report
            // shows its generic failure text.
            val ms = if (firstByteAt == 0L) 0L else (System.nanoTime() - firstByteAt) / 1_000_000
            Speed(PerfStats.mbps(measured, ms), measured, ms, if (total == 0L) "aucune donnée reçue" else null)
        } catch (e: Exception) {
            Speed(null, 0, 0, describe(e))
        }
    }

    private fun measureUp(tunnel: Boolean): Speed {
        return try {
            val conn = Http.open(UP_URL, tunnel)
            conn.connectTimeout = 8000
            conn.readTimeout = 20000
            conn.useCaches = false
            conn.doOutput = true
            conn.requestMethod = "POST"
            // Fixed-length streaming sends the body as it is written instead of buffering it all
            // first, so the timer started before the write loop covers the actual upload.
            conn.setFixedLengthStreamingMode(UP_BYTES)
            val buf = ByteArray(65536)
            val t0 = System.nanoTime()
            conn.outputStream.use { out ->
                var left = UP_BYTES
                while (left > 0) {
                    val n = minOf(left, buf.size)
                    out.write(buf, 0, n)
                    left -= n
                }
            }
            val code = conn.responseCode
            // The response body is read only to complete the exchange. Any error from it is
            // ignored because the status is already known.
            runCatching { conn.inputStream.use { it.readBytes() } }
            conn.disconnect()
            // Upload time covers writing the body plus waiting for the status. For example,
            // 3,000,000 bytes in 1200 ms gives 20 Mb/s.
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (code !in 200..299) Speed(null, 0, ms, "HTTP $code")
            else Speed(PerfStats.mbps(UP_BYTES.toLong(), ms), UP_BYTES.toLong(), ms, null)
        } catch (e: Exception) {
            Speed(null, 0, 0, describe(e))
        }
    }

    /**
     * Timeouts and unresolved host names get fixed messages. Other exceptions give their message
     * cut to 60 characters, or the class name when there is no message.
     */
    private fun describe(e: Exception): String = when (e) {
        is SocketTimeoutException -> "délai dépassé"
        is UnknownHostException -> "nom introuvable : pas d'Internet hors VPN (forfait sans données ?)"
        else -> e.message?.take(60) ?: e.javaClass.simpleName
    }

    private fun format(ms: Long?) = ms?.toString() ?: "—"

    private fun formatSpeed(s: Speed): String {
        if (s.mbps == null) return "échec (${s.error ?: "aucune donnée"})"
        return "%.1f Mb/s (%.1f Mo en %.1f s)".format(
            Locale.US, s.mbps, s.bytes / 1_000_000.0, s.ms / 1000.0,
        )
    }
}
