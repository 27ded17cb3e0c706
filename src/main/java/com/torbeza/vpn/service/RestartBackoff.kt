/*
 * Spaces out restarts by how many were recorded within the window, ten minutes by default; callers
 * check allowed and then record.
 */
package com.torbeza.vpn.service

class RestartBackoff(private val windowMs: Long = 600_000L) {
    private val times = ArrayDeque<Long>()
    private fun prune(now: Long) {
        while (times.isNotEmpty() && now - times.first() > windowMs) times.removeFirst()
    }
    fun requiredDelayMs(now: Long): Long {
        prune(now)
        // With two restarts kept, the next one must come at least 50 s after the latest.
        return when (times.size) {
            0 -> 0L; 1 -> 25_000L; 2 -> 50_000L; 3 -> 100_000L; else -> 300_000L
        }
    }
    fun allowed(now: Long): Boolean = times.isEmpty() || now - times.last() >= requiredDelayMs(now)
    fun record(now: Long) { times.addLast(now) }
    fun reset() { times.clear() }
}
