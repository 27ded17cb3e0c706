/*
 * Runs the automatic reconnect loop after a network loss. Each pass publishes a recovery label and
 * waits on recoveryWake with a bounded timeout. It then rechecks eligibility, owner and profile,
 * confirms fresh rights if needed, restores a profile from cache and connects. The loop ends on
 * cancellation, lost eligibility, a missing profile id, or a failed restore without rights
 * verification. Whatever the exit, the finally block clears networkReconnectJob and may schedule a
 * new loop.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.net.Messages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reconnexion automatique après perte réseau : attente bornée, éligibilité
 * vérifiée à chaque étape, puis reprise depuis le cache.
 */
suspend fun CoroutineScope.networkReconnectLoop(reason: String, service: TunnelVpnService, app: KalaApp) {
    EventLog.add("Reconnexion automatique : $reason")
    // attempts feeds retryDelay, and freshRightsTurn supplies the alternating index for
    // recoverFreshRights.
    var attempts = 0
    var freshRightsTurn = 0
    try {
        while (isActive && service.networkReconnectEligible(app)) {
            // The label says rights must be confirmed when verification is pending, no tun exists
            // and a physical network is present. Otherwise RecoveryState builds the label from
            // radio search, network presence, verification mode and the time left in the session.
            TunnelVpnService.recoveryStatus.value = if (service.verifyBeforeNetworkReconnect && service.tun == null && service.hasPhysicalNetwork()) {
                "Droits à confirmer · tunnel non établi, nouvelle tentative automatique"
            } else {
                RecoveryState.label(
                    TunnelVpnService.radioSearchActive.value, service.hasPhysicalNetwork(), service.verifyBeforeNetworkReconnect,
                    TunnelSession.expiresAtMs, System.currentTimeMillis(),
                )
            }
            // Recherche radio ou pas de réseau physique : courte attente,
            // interrompue par un réveil.
            if (TunnelVpnService.radioSearchActive.value || !service.hasPhysicalNetwork()) {
                attempts = NetworkRecoveryPolicy.attemptsAfterRouteWait(attempts, true)
                // The wait ends early when a value arrives on recoveryWake. The received value and
                // a timeout are treated alike.
                withTimeoutOrNull(2_000) { service.recoveryWake.receive() }
                continue
            }
            // The delay depends on attempts and on verification mode, and a wake cuts it short.
            withTimeoutOrNull(
                NetworkRecoveryPolicy.retryDelay(attempts, service.verifyBeforeNetworkReconnect),
            ) { service.recoveryWake.receive() }
            // Conditions are checked again because they may have changed during the wait.
            if (!service.networkReconnectEligible(app)) break
            if (TunnelVpnService.radioSearchActive.value || !service.hasPhysicalNetwork()) {
                attempts = NetworkRecoveryPolicy.attemptsAfterRouteWait(attempts, true)
                continue
            }
            // For example, attempts 0, 1, 2 and 3 become 1, 2, 3 and 3, so the delay stops growing
            // after the third try.
            attempts = (attempts + 1).coerceAtMost(3)
            // Sans profil VPN enregistré, la surveillance s'arrête.
            val owner = app.auth.vpnOwner
            val profileId = app.auth.vpnProfileId ?: break
            if (service.verifyBeforeNetworkReconnect) {
                // The generation is read before the rights check so a cache replaced during the
                // check can be detected.
                val generation = app.auth.cacheGeneration(owner)
                // L'indice transmis à recoverFreshRights alterne entre 0 et 1.
                val turn = freshRightsTurn
                freshRightsTurn = (freshRightsTurn + 1) % 2
                val confirmed = service.recoverFreshRights(turn)
                // Failed confirmation, lost eligibility, radio search, a new owner or profile, or
                // a changed generation all lead to a retry on the next pass instead of a connect.
                if (!confirmed || !service.networkReconnectEligible(app) ||
                    TunnelVpnService.radioSearchActive.value || app.auth.vpnOwner != owner || app.auth.vpnProfileId != profileId ||
                    !NetworkRecoveryPolicy.generationMatches(generation, app.auth.cacheGeneration(owner))) continue
            }
            // This guards the path without verification, which skipped the checks above.
            if (!service.networkReconnectEligible(app) || TunnelVpnService.radioSearchActive.value ||
                app.auth.vpnProfileId != profileId || app.auth.vpnOwner != owner
            ) continue
            var freshRightsNeeded = false
            // The lambda records whether restoreFromCache asked for fresh rights. The captured var
            // is read after the call returns.
            val profile = service.restoreFromCache { freshRightsNeeded = true }
            if (profile != null) {
                // Owner and profile are checked once more right before connecting, so a switch
                // during restore never connects the old profile.
                if (service.networkReconnectEligible(app) && !TunnelVpnService.radioSearchActive.value &&
                    app.auth.vpnProfileId == profileId && app.auth.vpnOwner == owner
                ) {
                    service.connect(profile)
                }
            } else {
                // After a failed restore, a changed owner or profile ends the loop rather than
                // failing the new session.
                if (!service.networkReconnectEligible(app) ||
                    app.auth.vpnOwner != owner || app.auth.vpnProfileId != profileId
                ) break
                if (freshRightsNeeded) {
                    // Switching to verify mode keeps the loop alive, so a later pass confirms
                    // rights before restoring again.
                    service.verifyBeforeNetworkReconnect = true
                    EventLog.add("Reconnexion Pro : cache à actualiser, surveillance maintenue")
                }
                // Without verification, a missing or expired config fails the service with the
                // account-stop kill-switch cause and ends the loop.
                if (!service.verifyBeforeNetworkReconnect) {
                    EventLog.add("Reconnexion impossible : configuration absente ou expirée")
                    service.fail(
                        Messages.fr("config_expired"),
                        KillSwitchPolicy.Cause.ACCOUNT_STOP,
                    )
                    break
                }
            }
        }
    } finally {
        synchronized(service.networkReconnectLock) {
            // Libère toujours le jeton, y compris en cas d'annulation ou
            // d'erreur.
            service.networkReconnectJob = null
        }
        // If the loop broke while the coroutine was still active and the service is still
        // eligible, a new loop is scheduled. After cancellation isActive is false, so nothing is
        // rescheduled.
        if (isActive && service.networkReconnectEligible(app)) {
            service.scheduleNetworkReconnect("reprise de la surveillance", false)
        }
    }
}
