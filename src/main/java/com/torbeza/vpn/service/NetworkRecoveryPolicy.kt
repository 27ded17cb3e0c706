/*
 * Gathers pure reconnect rules: when radio changes are allowed, when fresh rights are needed,
 * whether to retry and how long to wait, and whether an attempt or generation is still current.
 * Each result depends only on its arguments.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.model.Protocol

object NetworkRecoveryPolicy {
    fun allowRadio(
        state: VpnState,
        serviceRunning: Boolean,
        blockedRecovery: Boolean,
        foreignVpn: Boolean,
    ): Boolean = when {
        // CONNECTING refuses before the running-service branch can allow. The last branch refuses
        // only when another VPN is active.
        state == VpnState.CONNECTING -> false
        serviceRunning && (
            state == VpnState.CONNECTED ||
                (state == VpnState.ERROR && blockedRecovery)
        ) -> true
        else -> !foreignVpn
    }

    /**
     * Once the retry prerequisites hold, an explicit wait or an existing block is enough.
     * Otherwise it needs a bound session with an open tunnel and either expired control or no
     * physical network.
     */
    fun requiresFreshRights(
        cause: KillSwitchPolicy.Cause,
        autoReconnect: Boolean,
        hasProfile: Boolean,
        alreadyBlocked: Boolean,
        boundSession: Boolean,
        tunOpen: Boolean,
        networkControlExpired: Boolean,
        physicalMissing: Boolean,
        explicitRightsWait: Boolean = false,
    ): Boolean =
        autoReconnect &&
            hasProfile &&
            cause in setOf(KillSwitchPolicy.Cause.CONNECT_FAILED, KillSwitchPolicy.Cause.CONNECTION_LOST) &&
            (explicitRightsWait || alreadyBlocked || (boundSession && tunOpen && (networkControlExpired || physicalMissing)))

    fun retryAfterFailure(
        cause: KillSwitchPolicy.Cause,
        autoReconnect: Boolean,
        hasProfile: Boolean,
        stopRequested: Boolean,
    ): Boolean =
        !stopRequested &&
            autoReconnect &&
            hasProfile &&
            cause in setOf(KillSwitchPolicy.Cause.CONNECT_FAILED, KillSwitchPolicy.Cause.CONNECTION_LOST)

    fun needsManagedCacheRefresh(code: String, managed: Boolean): Boolean =
        managed && code in setOf("cache_missing", "rights_verification_required", "config_expired")

    fun probeBeforeNetworkRestart(protocol: Protocol): Boolean =
        protocol == Protocol.VLESS || protocol == Protocol.VMESS

    /**
     * Attempts are clamped to 0..3, so 7 attempts wait 30_000 ms, or 60_000 ms with fresh rights,
     * and negative counts wait 1_000 ms.
     */
    fun retryDelay(attempts: Int, freshRights: Boolean): Long = when (attempts.coerceIn(0, 3)) {
        0 -> 1_000L
        1 -> 5_000L
        2 -> 15_000L
        else -> if (freshRights) 60_000L else 30_000L
    }

    fun attemptsAfterRouteWait(attempts: Int, routeMissing: Boolean): Int =
        if (routeMissing) 0 else attempts

    fun currentAttempt(sequence: Int, captureSequence: Int, connected: Boolean, stopping: Boolean): Boolean =
        sequence == captureSequence && connected && !stopping

    fun deferControl(physical: Boolean, searching: Boolean): Boolean = !physical || searching

    /**
     * The MAX_VALUE guard stops before + 1 from wrapping to Long.MIN_VALUE and matching by
     * accident.
     */
    fun generationMatches(before: Long, after: Long): Boolean =
        before != Long.MAX_VALUE && after == before + 1L
}
