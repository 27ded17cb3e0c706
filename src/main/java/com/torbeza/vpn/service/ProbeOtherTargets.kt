/*
 * Probes every target except the first one at the same time through the local SOCKS port, each
 * with the same timeout. It returns all results once every probe finishes.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.engine.ProbeResult
import com.torbeza.vpn.engine.ProbeTarget
import com.torbeza.vpn.engine.SocksProbe
import com.torbeza.vpn.engine.TunnelEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Les autres cibles, en parallèle. */
suspend fun CoroutineScope.probeOtherTargets(
    targets: List<ProbeTarget>,
    first: ProbeTarget,
    timeout: Int,
): List<ProbeResult> {
    // The filter compares by identity (!==), so an equal but distinct target object is still
    // probed. awaitAll keeps the results in the order of the remaining targets.
    val rest = targets.filter { it !== first }
    return rest.map { other ->
        async { SocksProbe.runTarget(TunnelEngine.SOCKS_PORT, other, timeout) }
    }.awaitAll()
}
