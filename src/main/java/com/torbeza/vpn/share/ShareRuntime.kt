/*
 * Holds the process-wide state of LAN sharing: the user's request, the displayed status, an
 * optional manual gateway, and two counters. reset is bumped whenever the running share must
 * restart, and consent whenever the user's agreement starts anew. disableIfCurrent compares
 * snapshots of both counters to reject stale work. Mutators synchronize on the object so counter
 * bumps and flag changes happen together.
 */
package com.torbeza.vpn.share

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow

object ShareRuntime {
    val status = MutableStateFlow(ShareStatus())
    /** Intention de partage demandée par l'utilisateur. */
    val requested = MutableStateFlow(false)
    internal val reset = AtomicLong()
    internal val consent = AtomicLong()

    private val gateway = AtomicReference("")
    internal fun endpointKey(endpoint: ShareEndpoint): String = "${endpoint.name}|${endpoint.address.hostAddress}/${endpoint.prefix}"

    fun manualGateway(): String = gateway.get()
    @Synchronized
    fun selectGateway(value: String): Boolean {
        val candidate = value.trim()
        // An empty value clears the manual choice. A non-empty value must be among the current
        // status choices and parse as a gateway; otherwise it is rejected with nothing changed.
        if (candidate.isNotEmpty() && (candidate !in status.value.choices || HotspotDiscovery.parseGateway(candidate) == null)) {
            return false
        }
        // reset advances only when the stored gateway actually changes.
        if (gateway.getAndSet(candidate) != candidate) reset.incrementAndGet()
        return true
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        // Setting the same state again is a no-op, so neither counter moves.
        if (requested.value == enabled) return
        reset.incrementAndGet()
        consent.incrementAndGet()
        requested.value = enabled
        if (!enabled) gateway.set("")
        status.value = ShareStatus(if (enabled) "Recherche du point d'accès…" else "Partage désactivé")
    }

    /** Désactive seulement si la génération attendue est toujours active, pas une nouvelle demande concurrente. */
    @Synchronized
    internal fun disableIfCurrent(expectedConsent: Long, expectedReset: Long): Boolean {
        if (!requested.value || consent.get() != expectedConsent || reset.get() != expectedReset) return false
        setEnabled(false)
        return true
    }

    @Synchronized
    internal fun endSession() {
        // setEnabled does nothing if sharing was already off, so the counters and gateway are
        // handled again here. This way they always advance, and the final status replaces «
        // Partage désactivé ».
        setEnabled(false)
        gateway.set("")
        reset.incrementAndGet()
        consent.incrementAndGet()
        status.value = ShareStatus("VPN non connecté")
    }
    @Synchronized
    fun refreshCredentials() {
        // Only reset advances, so the consent generation and any pinned endpoint stay valid.
        reset.incrementAndGet()
    }
}
