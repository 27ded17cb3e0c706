/*
 * Tracks an episode of control-channel failures and decides when a diagnostic may start. failed
 * groups failures into one episode while they share the repair epoch and arrive within 45 s of
 * each other, and healthy ends the episode. beginDiagnostic starts one only when eligible holds
 * and none began in the last 10 s. attempted records the grace start, so eligible refuses that
 * same grace period afterwards.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.model.Protocol

class ControlOutageRecovery {
    private var first: Long? = null
    private var last: Long? = null
    private var lastDiagnostic: Long? = null
    private var rounds = 0
    private var epoch = -1L
    private var attemptedGrace = -1L

    fun healthy() {
        first = null
        last = null
        rounds = 0
    }

    fun failed(now: Long, repairEpoch: Long) {
        val previous = last
        // Failures at 0, 40 s and 80 s in one epoch make one episode with rounds = 3; a 50 s gap
        // or a new epoch restarts at rounds = 1.
        val sameEpisode =
            epoch == repairEpoch && previous != null && now - previous in 0..45_000
        if (!sameEpisode) {
            first = now
            rounds = 0
        }
        epoch = repairEpoch
        last = now
        rounds++
    }

    fun eligible(now: Long, graceStart: Long, networkStart: Long, repairEpoch: Long): Boolean {
        val firstFailure = first ?: return false
        val lastFailure = last ?: return false
        return graceStart > 0L &&
            networkStart >= graceStart &&
            now - graceStart in 0..90_000 &&
            now - networkStart >= 35_000 &&
            epoch == repairEpoch &&
            rounds >= 3 &&
            now - firstFailure >= 30_000 &&
            now - lastFailure in 0..20_000 &&
            attemptedGrace != graceStart
    }

    fun beginDiagnostic(now: Long, graceStart: Long, networkStart: Long, repairEpoch: Long): Boolean {
        if (!eligible(now, graceStart, networkStart, repairEpoch)) return false
        lastDiagnostic?.let { if (now - it in 0 until 10_000) return false }
        lastDiagnostic = now
        return true
    }

    fun attempted(graceStart: Long) { attemptedGrace = graceStart }

    companion object {
        fun supports(protocol: Protocol) =
            protocol == Protocol.VMESS || protocol == Protocol.VLESS
    }
}
