/*
 * Keeps up to 60 received-byte intervals and 60 latency probes from the last 60 s of one epoch and
 * turns them into a summary line. sample resets everything on a new epoch, a step back in time or
 * a counter drop; probe records only while its epoch matches the one sample last set, so probes
 * before any sample are dropped.
 */
package com.torbeza.vpn.service

import java.util.Locale
import kotlin.math.ceil

internal class LoadWindow {
    private data class Counter(val at: Long, val tx: Long, val rx: Long)
    /**
     * bytes holds only the rx delta; tx serves only to detect counter drops.
     */
    private data class Rate(val at: Long, val elapsed: Long, val bytes: Long)
    private data class Probe(val at: Long, val loaded: Boolean, val ms: Long?)

    private var epoch: Long? = null
    private var previous: Counter? = null
    private val rates = ArrayDeque<Rate>()
    private val probes = ArrayDeque<Probe>()

    private fun reset(next: Long) {
        epoch = next
        previous = null
        rates.clear()
        probes.clear()
    }

    private fun prune(at: Long) {
        while (rates.isNotEmpty() && (at - rates.first().at > 60_000L || rates.size > 60)) rates.removeFirst()
        while (probes.isNotEmpty() && (at - probes.first().at > 60_000L || probes.size > 60)) probes.removeFirst()
    }

    fun sample(at: Long, next: Long, tx: Long, rx: Long) {
        if (tx < 0L || rx < 0L) return
        val lastPrevious = previous
        if (epoch != next || lastPrevious != null && (at <= lastPrevious.at || tx < lastPrevious.tx || rx < lastPrevious.rx)) {
            reset(next)
        }
        val before = previous
        previous = Counter(at, tx, rx)
        // A gap outside 1..60000 ms updates previous but adds no rate: samples at 1000 and 71000
        // give none.
        if (before != null && at - before.at in 1L..60_000L) {
            rates.addLast(Rate(at, at - before.at, rx - before.rx))
        }
        prune(at)
    }

    fun probe(at: Long, next: Long, loaded: Boolean, ms: Long?) {
        if (epoch != next) return
        // A negative latency is stored as null, so it counts in the probe total but not in the
        // percentile.
        probes.addLast(Probe(at, loaded, ms?.takeIf { it >= 0L }))
        prune(at)
    }

    private fun mbps(bytes: Long, ms: Long): String =
        if (ms <= 0L) "" else String.format(Locale.ROOT, "", bytes.toDouble() * 8 / ms / 1_000)

    private fun latency(loaded: Boolean): String {
        val sample = probes.filter { it.loaded == loaded }
        val values = sample.mapNotNull { it.ms }.sorted()
        // 95th percentile of the measured latencies
        val main = if (values.isEmpty()) "" else "${values[(ceil(values.size * 0.95).toInt() - 1).coerceAtLeast(0)]}"
        return "$main (${values.size}/${sample.size}"
    }

    fun summary(at: Long): String {
        prune(at)
        val bytes = rates.sumOf { it.bytes }
        // The average is total bytes over total time, weighting each interval by its length.
        val ms = rates.sumOf { it.elapsed }
        val average = mbps(bytes, ms)
        // bytes * 8 / ms / 1000 yields Mbit/s: 125000 bytes over 1000 ms gives 1.0.
        val peak = rates.maxOfOrNull { it.bytes.toDouble() * 8 / it.elapsed / 1_000 }
            ?.let { String.format(Locale.ROOT, "", it) } ?: ""
        return "$average$peak${latency(false)} · charge ${latency(true)}"
    }
}
