/*
 * Turns successive cumulative tx/rx byte counters into a Rate in bits per second and formats such
 * rates as French bytes-per-second text. Each sample replaces the stored previous point, so the
 * next call measures against it; reset forgets it.
 */
package com.torbeza.vpn.service

import java.util.Locale

/** A resettable meter: counter decreases or epoch changes yield a zero rate instead of a negative one. */
class DisplayRateMeter {
    private data class Point(val atMs: Long, val epoch: Long, val tx: Long, val rx: Long)
    private var previous: Point? = null

    fun reset() { previous = null }
    fun sample(atMs: Long, epoch: Long, tx: Long, rx: Long): Rate {
        if (atMs < 0 || tx < 0 || rx < 0) {
            reset()
            return Rate()
        }
        val point = Point(atMs, epoch, tx, rx)
        val old = previous
        previous = point
        // Even when this returns zero, the new point is already stored, so the next sample after a
        // counter drop or epoch change yields a real rate.
        if (old == null || old.epoch != epoch || atMs <= old.atMs || tx < old.tx || rx < old.rx)
            return Rate()
        // Conversion from bytes to bits is applied exactly once.
        fun bps(deltaBytes: Long) = (deltaBytes * 8000.0 / (atMs - old.atMs)).toLong()
        return Rate(bps(tx - old.tx), bps(rx - old.rx))
    }

    companion object {
        fun format(bps: Long): String {
            // Dividing by 8 turns bits back into bytes, and negative input shows as 0 o/s.
            val bytes = bps.coerceAtLeast(0) / 8.0
            return when {
                bytes >= 1_000_000 -> "%.2f Mo/s".format(Locale.FRANCE, bytes / 1_000_000)
                bytes >= 1_000 -> "%.0f Ko/s".format(Locale.FRANCE, bytes / 1_000)
                else -> "%.0f o/s".format(Locale.FRANCE, bytes)
            }
        }
    }
}
