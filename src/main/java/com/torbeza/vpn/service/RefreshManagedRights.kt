/*
 * Downloads the account and connection config again through the SOCKS port, derives a confirmed
 * rights expiry, and saves it only if the refresh is still current. The freshness check runs
 * before the first call, after each response and again under controlLock. If the session, stream,
 * revision or generation has moved on, the work is dropped without error. An account denial throws
 * ApiException with the French message, and a null confirmed expiry ends without saving.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.auth.AuthStore
import com.torbeza.vpn.engine.TunnelEngine
import com.torbeza.vpn.net.ApiException
import com.torbeza.vpn.net.ManagedConfigCache
import com.torbeza.vpn.net.Messages
import com.torbeza.vpn.net.RenewalRights

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Rafraîchit et confirme une échéance Pro authentifiée.
 */
suspend fun refreshManagedRights(
    app: KalaApp,
    capture: TunnelVpnService.UsageCapture,
    service: TunnelVpnService,
    ackExpiry: Long?,
    revision: String,
    store: AuthStore,
    sid: String,
    stream: String,
    generation: Long,
    expectedAccount: String,
    expectedConfig: String,
) {
    // Each check compares the same captured session, stream, revision, acknowledged expiry and
    // generation against the service's current state.
    fun refreshStillCurrent() = TunnelVpnService.refreshManagedRightsCurrent(
        service, capture, store, sid, stream, revision, ackExpiry, generation,
    )

    if (!refreshStillCurrent()) return
    val refreshAccount = app.api.call(
        "get-account",
        owner = capture.owner,
        admissionProxyPort = TunnelEngine.SOCKS_PORT,
    ) as JSONObject
    if (!refreshStillCurrent()) return

    // Compte refusé : échec immédiat avec le message traduit.
    ManagedConfigCache.accountDenial(refreshAccount, System.currentTimeMillis())?.let { error ->
        throw ApiException(error, Messages.fr(error))
    }

    // The request is built from the bootstrap data, and its revision is removed before the
    // download call.
    val refreshBody = service.rightsBody(capture.bootstrap)
    val refreshRequest = service.removeRevisionForDownload(refreshBody)
    val refreshConfig = app.api.call(
        "get-connection-config",
        refreshRequest,
        capture.owner,
        TunnelEngine.SOCKS_PORT,
    ) as JSONObject
    if (!refreshStillCurrent()) return

    // L'échéance du compte vient du get-account ci-dessus.
    val refreshMetadata = ManagedConfigCache.download(
        refreshConfig,
        refreshAccount,
        System.currentTimeMillis(),
    )
    val refreshExpiry = refreshMetadata.until
    // The account expiry is parsed on its own so confirmedUntil can weigh it against the config's
    // until value and the acknowledged expiry.
    val accountExpiry = ManagedConfigCache.time(refreshAccount.optString("expires_at"))

    // The last argument tells confirmedUntil whether the downloaded revision matches the one being
    // refreshed. A null result returns here, leaving the cache and session untouched.
    val confirmedExpiry = RenewalRights.confirmedUntil(
        refreshExpiry,
        accountExpiry,
        ackExpiry,
        System.currentTimeMillis(),
        refreshMetadata.revision == revision,
    ) ?: return
    // La mise à jour du cache et de l'état confirmé se fait sous controlLock.
    service.controlLock.withLock {
        // Freshness is checked again after taking the lock. The write goes through only if
        // saveRenewedRights accepts the expected account and config for this owner, profile and
        // generation. A false return leaves all session state unchanged.
        if (!refreshStillCurrent() || !store.saveRenewedRights(
                capture.owner,
                capture.profileId,
                generation,
                expectedAccount,
                expectedConfig,
                refreshAccount.toString(),
                ManagedConfigCache.cacheJson(refreshConfig),
            )
        ) return
        // The session gets the derived expiry, while the capture records ackExpiry as confirmed.
        TunnelSession.expiresAtMs = confirmedExpiry
        capture.confirmedRightsExpiry = ackExpiry
        capture.confirmedRights = true
        // A new nanoTime stamp makes the pair differ, so observers see a change even when the
        // owner is the same.
        TunnelVpnService.managedCacheChanged.value = capture.owner to System.nanoTime()
        EventLog.add("Contrôle Pro : échéance authentifiée actualisée")
    }
}
