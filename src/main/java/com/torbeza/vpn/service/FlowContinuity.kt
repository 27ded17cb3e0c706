/*
 * Compares timestamped transmit and receive counter samples from a tunnel to decide whether a
 * repair should wait and whether traffic has stalled. A sample whose time or counters went
 * backwards is treated as a new counter epoch and is never compared with the one before it.
 */
package com.torbeza.vpn.service

/** Traffic-counter checks for an open tunnel. */
object FlowContinuity {

    data class Sample(val at: Long, val tx: Long, val rx: Long)

    /** True when no counter went backwards between the two samples. */
    fun sameEpoch(before: Sample, after: Sample) =
        after.at >= before.at && after.tx >= before.tx && after.rx >= before.rx

    /**
     * Defers a destructive self-repair while a download is receiving at least about three
     * kilobytes per second, or when the samples are missing or not comparable.
     */
    fun deferDestructiveRepair(before: Sample?, after: Sample?): Boolean {
        if (before == null || after == null || !sameEpoch(before, after)) return true
        // The difference is clamped to at least one to avoid dividing by zero. For example, an at
        // difference of 2000 with 6000 bytes received gives 3.0 and defers the repair.
        val seconds = (after.at - before.at).coerceAtLeast(1)
        val rx = after.rx - before.rx
        return rx >= 3_000 && rx.toDouble() / seconds >= 3.0
    }

    /** Reports a stall once tx keeps growing with no rx for at least one minute. */
    class StallTracker {
        private var previous: Sample? = null
        private var since: Long? = null

        fun reset() {
            previous = null
            since = null
        }

        fun observe(sample: Sample): Boolean {
            val before = previous
            previous = sample
            val same = before != null && sameEpoch(before, sample)
            val intervalMs = if (before == null) 0L else sample.at - before.at
            // Only comparable consecutive samples from 1 to 8000 apart count, so a longer gap or a
            // counter reset ends any stall run.
            val valid = same && intervalMs in 1L..8_000L
            val stalled = valid && sample.tx - before!!.tx > 300 && sample.rx <= before.rx
            if (!stalled) {
                since = null
                return false
            }
            // The run starts at the earlier sample of the first stalled pair. If that pair starts
            // at 0, the tracker reports true once a stalled sample reaches 60000.
            val start = since ?: before!!.at.also { since = it }
            return sample.at - start >= 60_000
        }
    }
}
