/*
 * Watches a boolean radio-search flow and reacts to the edge from searching to not searching. When
 * no stop was requested, it marks a radio resume as pending and schedules a network reconnect if
 * the tunnel is in ERROR.
 */
package com.torbeza.vpn.service

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collecteur : reprise automatique à la fin d'une recherche radio. */
class RadioSearchCollector(
    private val wasSearching: Ref.BooleanRef,
    private val service: TunnelVpnService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (wasSearching.element && !value && !service.stopRequested) {
            service.radioResumePending.set(true)
            if (TunnelVpnService.state.value == VpnState.ERROR) {
                service.scheduleNetworkReconnect("fin de recherche IP")
            }
        }
        // The value is stored after the check, so only a true-to-false change triggers a resume
        // and repeated false values do nothing.
        wasSearching.element = value
    }
}
