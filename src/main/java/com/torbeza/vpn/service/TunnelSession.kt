/*
 * Holds the active tunnel session in process-wide volatile fields, so a write to one field is seen
 * by other threads. Several fields are not updated together as a unit.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.model.Profile

/**
 * Session tunnel en mémoire, partagée entre les composants du service. [clear] la remet à zéro.
 */
object TunnelSession {
    /** Profil en cours d'activation. */
    @Volatile
    var profile: Profile? = null
    @Volatile
    var sessionId: String? = null
    @Volatile
    var streamId: String? = null
    @Volatile
    var expiresAtMs: Long? = null
    @Volatile
    var serverId: String? = null
    @Volatile
    var configRev: String? = null
    /** Origine du dernier descripteur actif. */
    @Volatile
    var origin: String = ""

    /**
     * Resets every field, with origin going back to the empty string rather than null.
     */
    fun clear() {
        profile = null
        sessionId = null
        streamId = null
        expiresAtMs = null
        serverId = null
        configRev = null
        origin = ""
    }
}
