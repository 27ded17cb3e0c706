/*
 * Turns cumulative TX/RX byte counters into per-interval deltas over a sliding window, then
 * formats a one-line report. Each call to sample pairs the new counter with the previous one.
 * Every reset drops all history, and the next sample only becomes the new baseline. The summary
 * prunes with the caller's clock before averaging.
 */
package com.torbeza.vpn.service

import java.util.Locale

internal class SlowDnsTraffic {
    private data class Counter(val at: Long, val epoch: Long, val tx: Long, val rx: Long)
    private data class Interval(val at: Long, val duration: Long, val tx: Long, val rx: Long)

    private var previous: Counter? = null
    private val intervals = ArrayDeque<Interval>()

    fun reset() {
        previous = null
        intervals.clear()
    }

    /**
     * Negative counters leave no baseline, so the next valid sample starts afresh.
     */
    fun sample(at: Long, epoch: Long, tx: Long, rx: Long) {
        if (tx < 0L || rx < 0L) {
            reset()
            return
        }

        previous?.let { last ->
            val gap = at - last.at
            // For example, last.at = 1000 and at = 12000 give a gap of 11000. That is outside
            // 1..10000, so history is cleared.
            if (epoch != last.epoch || gap !in 1..10_000 || tx < last.tx || rx < last.rx) reset()
        }

        // This runs only if the check above kept previous. Duration is therefore at least 1 ms,
        // and the rate divisions in summary never divide by zero.
        previous?.let { last ->
            intervals += Interval(
                at = at,
                duration = at - last.at,
                tx = tx - last.tx,
                rx = rx - last.rx
            )
        }
        previous = Counter(at = at, epoch = epoch, tx = tx, rx = rx)
        prune(at)
    }

    private fun prune(now: Long) {
        // Removes intervals from the oldest end until all are under 60 s old and at most 60
        // remain.
        while (intervals.isNotEmpty() && (now - intervals.first().at >= 60_000 || intervals.size > 60)) {
            intervals.removeFirst()
        }
    }

    fun summary(now: Long): String {
        prune(now)
        val totalMs = intervals.sumOf { it.duration }
        // Bytes per millisecond equals kilobytes per second. For example, rx 5000 over 1000 ms
        // formats as 5.0.
        val avg = if (totalMs == 0L) {
            "N/D"
        } else {
            "%.1f".format(Locale.ROOT, intervals.sumOf { it.rx } / totalMs.toDouble())
        }
        val peak = intervals.maxOfOrNull { it.rx / it.duration.toDouble() }
            ?.let { "%.1f".format(Locale.ROOT, it) }
            ?: "N/D"
        // Counts the time spent in intervals that sent at least 2000 bytes but received under 200.
        val txWithoutRx = intervals
            .filter { it.tx >= MIN_TX_STARVATION_BYTES && it.rx < STABLE_RX_BYTES }
            .sumOf { it.duration }
        return "SlowDNS 219 : RX TUN ${totalMs / 1000}s · " +
            "moy $avg Ko/s · pic $peak Ko/s · " +
            "TX sans RX significatif ${txWithoutRx / 1000}s"
    }

    companion object {
        private const val MIN_TX_STARVATION_BYTES = 2_000L
        private const val STABLE_RX_BYTES = 200L
    }
}
