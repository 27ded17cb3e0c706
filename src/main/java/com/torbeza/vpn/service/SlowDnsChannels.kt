/*
 * Collects channel-open counters and timings between drains; drain formats them as one French line
 * and zeroes everything, so each report covers only the time since the previous drain. Every
 * public method locks on the instance.
 */
package com.torbeza.vpn.service

class SlowDnsChannels {
    private val opening = ArrayDeque<Long>()
    private val first = ArrayDeque<Long>()
    private var opened = 0L
    private var failures = 0L
    private var closed = 0L
    private var withoutByte = 0L

    private fun add(values: ArrayDeque<Long>, ms: Long) {
        if (ms < 0) return
        // Only the latest 128 timings per series are kept, and negative times are ignored.
        if (values.size >= 128) values.removeFirst()
        values.addLast(ms)
    }
    @Synchronized fun opened(ms: Long) { opened++; add(opening, ms) }
    @Synchronized fun failed() { failures++ }
    @Synchronized fun firstByte(ms: Long) { add(first, ms) }
    @Synchronized fun closed(received: Boolean) { closed++; if (!received) withoutByte++ }
    private fun p95(values: ArrayDeque<Long>): String {
        if (values.isEmpty()) return "N/D"
        val sorted = values.sorted()
        // Nearest-rank p95: with 10 values, ceil(9.5) - 1 gives index 9, the largest.
        var index = kotlin.math.ceil(sorted.size * 0.95).toInt() - 1
        return "${sorted[index.coerceAtLeast(0)]} ms (n=${sorted.size})"
    }
    @Synchronized fun drain(links: Int, sockets: Int): String {
        val text = "SSH actifs $links · sockets $sockets · ouverts $opened · échecs $failures · fermés $closed dont sans RX $withoutByte · ouverture p95 ${p95(opening)} · premier octet canal p95 ${p95(first)}"
        opening.clear(); first.clear(); opened = 0; failures = 0; closed = 0; withoutByte = 0
        return text
    }
}
