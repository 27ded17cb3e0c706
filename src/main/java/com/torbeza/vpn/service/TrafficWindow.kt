/*
 * Keeps timestamped cumulative TX/RX samples for keepMs and answers two questions. How much did
 * each counter grow over a recent span, and how long ago did each last grow by a meaningful step?
 * Every add updates both the progress timestamps and the sample queue. The window and since
 * queries only read this state.
 */
package com.torbeza.vpn.service

/**
 * Fenêtre glissante de cumuls TX/RX, conservés pendant [keepMs] ms.
 * Un cumul en baisse (compteur réinitialisé) vide la fenêtre.
 */
internal class TrafficWindow(private val keepMs: Long = 120_000) {
    private val samples = ArrayDeque<S>()

    /** Moment du dernier échantillon RX / TX en progression (cumul en hausse d'au moins le seuil). */
    private var lastRxAt = 0L
    private var lastTxAt = 0L
    /**
     * A value of 0 means no progress was ever seen, so the result is Long.MAX_VALUE rather than a
     * real elapsed time.
     */
    fun sinceRxMs(now: Long): Long = if (lastRxAt == 0L) Long.MAX_VALUE else now - lastRxAt
    fun sinceTxMs(now: Long): Long = if (lastTxAt == 0L) Long.MAX_VALUE else now - lastTxAt

    fun add(t: Long, tx: Long, rx: Long) {
        // Clearing on a drop keeps every later delta non-negative. The next sample then has no
        // predecessor and cannot mark progress.
        if (samples.isNotEmpty() && (tx < samples.last().tx || rx < samples.last().rx)) samples.clear()
        // Une hausse du cumul d'au moins le seuil depuis l'échantillon précédent compte comme flux réel.
        val prev = samples.lastOrNull()
        // For example, prev.rx = 10000 and rx = 13000 give 3000, which meets RX_PROGRESS_BYTES, so
        // lastRxAt becomes t.
        if (prev != null && rx - prev.rx >= RX_PROGRESS_BYTES) lastRxAt = t
        if (prev != null && tx - prev.tx >= TX_PROGRESS_BYTES) lastTxAt = t
        samples.addLast(S(t, tx, rx))
        // At least the newest sample always survives, even after a long pause.
        while (samples.size > 1 && samples.first().t < t - keepMs) samples.removeFirst()
    }

    /** Hausse des cumuls TX/RX et durée écoulée depuis le dernier échantillon antérieur à la fenêtre [ms]. */
    fun window(ms: Long): TunnelHealth.Window {
        if (samples.size < 2) return TunnelHealth.Window(0L, 0L, 0L)
        val latest = samples.last()
        // À défaut d'échantillon assez ancien, on part du premier.
        val base = samples.lastOrNull { it.t <= latest.t - ms } ?: samples.first()
        return TunnelHealth.Window(latest.tx - base.tx, latest.rx - base.rx, latest.t - base.t)
    }

    private data class S(val t: Long, val tx: Long, val rx: Long)

    private companion object {
        // Hausse minimale du cumul (octets) entre deux échantillons pour compter comme flux réel.
        const val RX_PROGRESS_BYTES = 3_000L
        const val TX_PROGRESS_BYTES = 1_500L
    }
}
