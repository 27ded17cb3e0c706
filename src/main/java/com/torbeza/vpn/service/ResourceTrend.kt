/*
 * Keeps a short history of file-descriptor and RSS samples for one epoch and process, and reports
 * the change since the oldest kept sample as a French status line. A new epoch, a different
 * process or a timestamp earlier than the last sample wipes the history first.
 */
package com.torbeza.vpn.service

class ResourceTrend {
    private data class Sample(val at: Long, val fd: Int?, val rss: Long?)
    private val samples = ArrayDeque<Sample>()
    private var epoch: Long? = null
    private var pid: Long? = null

    fun sample(at: Long, next: Long, process: Long?, fd: Int?, rss: Long?): String {
        if (epoch != next || pid != process ||
            (samples.lastOrNull()?.at ?: at) > at) { samples.clear(); epoch = next; pid = process }
        samples.addLast(Sample(at, fd, rss))
        // Keeps at most 12 samples spanning no more than 15 minutes, and the newest sample always
        // survives because its age is zero.
        while (samples.size > 12 || at - samples.first().at > 15 * 60_000L) samples.removeFirst()
        val first = samples.first()
        val elapsed = at - first.at
        val fdDelta = if (fd == null || first.fd == null) null else fd - first.fd
        val rssDelta = if (rss == null || first.rss == null) null else rss - first.rss
        // Growth is flagged only after 5 minutes and 4 samples.
        val growing = elapsed >= 5 * 60_000L && samples.size >= 4 &&
            ((fdDelta != null && fdDelta >= 64) || (rssDelta != null && rssDelta >= 32))
        return "P1 ressources : FD ${fd ?: "N/D"} · RSS ${rss ?: "N/D"} Mio · " +
            "ΔFD ${fdDelta ?: "N/D"} · ΔRSS ${rssDelta ?: "N/D"} Mio · " +
            "fenêtre ${elapsed / 1000}s" + if (growing) " · croissance à vérifier" else ""
    }
}
