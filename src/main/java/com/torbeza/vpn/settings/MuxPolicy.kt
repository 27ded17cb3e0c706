/*
 * Decides whether a profile keeps multiplexing; all other protocols have the flag forced off.
 */
package com.torbeza.vpn.settings

import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol

/** Le multiplexage n'est appliqué qu'à Trojan, VMess et VLESS. */
object MuxPolicy {
    const val enabled = true
    const val concurrency = 4

    fun supports(protocol: Protocol): Boolean =
        protocol == Protocol.TROJAN || protocol == Protocol.VMESS || protocol == Protocol.VLESS

    fun effective(profile: Profile): Profile {
        val effective = supports(profile.protocol) && profile.mux
        // effective can only clear mux, never set it. The profile instance is returned unchanged
        // when its flag already matches, and copied only when mux must be dropped.
        return if (profile.mux == effective) profile else profile.copy(mux = effective)
    }
}
