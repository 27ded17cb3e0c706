/*
 * Computes summary figures for a latency run and converts a byte count and a duration into
 * megabits per second, with no I/O, so PerfTest can pass in raw timings.
 */
package com.torbeza.vpn.perf

import kotlin.math.abs

/** Statistiques pures (JVM). */
object PerfStats {
    data class Latency(
        val samples: Int,
        val failed: Int,
        val minMs: Long?,
        val medianMs: Long?,
        val maxMs: Long?,
        val jitterMs: Double?,
    ) {
        /**
         * Integer percentage of failures over all attempts, truncated: 3 failed and 7 ok gives 30,
         * and with no attempts it is 0 instead of a division by zero.
         */
        val failedPercent
            get() = if (samples + failed == 0) 0
                    else failed * 100 / (samples + failed)
    }

    fun latency(okTimesMs: List<Long>, failed: Int): Latency {
        val sorted = okTimesMs.sorted()
        val medianV = when {
            sorted.isEmpty() -> null
            sorted.size % 2 == 1 -> sorted[sorted.size / 2]
            else -> (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
        }
        // Gigue : moyenne des écarts absolus entre mesures successives
        val jitter = if (okTimesMs.size < 2) null
        else okTimesMs.zipWithNext { a, b -> abs(b - a).toDouble() }.average()
        return Latency(
            samples = okTimesMs.size,
            failed = failed,
            minMs = sorted.firstOrNull(),
            medianMs = medianV,
            maxMs = sorted.lastOrNull(),
            jitterMs = jitter,
        )
    }

    /** Mégabits par seconde pour des octets transférés en `ms`. */
    fun mbps(bytes: Long, ms: Long): Double? =
        if (bytes <= 0 || ms <= 0) null else bytes * 8.0 / (ms / 1000.0) / 1_000_000
}
