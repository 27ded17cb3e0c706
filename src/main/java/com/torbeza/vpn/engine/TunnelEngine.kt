/*
 * Defines the contract each tunnel engine keeps: start binds a profile to a local SOCKS port, and
 * stop and isAlive manage the engine's lifetime. A factory picks the engine from the profile's
 * protocol. The shared SOCKS port is a volatile companion field, so writes from one thread are
 * visible to others.
 */
package com.torbeza.vpn.engine

import android.content.Context
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Un moteur relie le SOCKS local ([socksPort]) à l'extérieur via le protocole du profil.
 *
 * - VMess/VLESS/Trojan/Shadowsocks  → [XrayEngine]
 * - SSH                             → [SshEngine]
 * - SlowDNS                         → [SlowDnsEngine]
 */
interface TunnelEngine {
    /**
     * The declared exceptions let Java callers catch socket and name-resolution failures from
     * start.
     */
    @Throws(SocketException::class, UnknownHostException::class)
    suspend fun start(profile: Profile, socksPort: Int)
    fun stop()
    fun isAlive(): Boolean

    /** PID du processus du tunnel ; null par défaut. */
    fun pid(): Long? = null

    /** Diagnostic pour les logs en cas de panne. Vide par défaut. */
    fun diagnostics(): String = ""

    companion object {
        const val DEFAULT_SOCKS_PORT = 10808

        /** Port SOCKS local, [DEFAULT_SOCKS_PORT] par défaut. */
        @Volatile
        var SOCKS_PORT = DEFAULT_SOCKS_PORT

        /**
         * The when has no else branch, so adding a Protocol value forces a branch here.
         */
        fun forProfile(ctx: Context, p: Profile): TunnelEngine = when (p.protocol) {
            Protocol.VMESS, Protocol.VLESS, Protocol.TROJAN,
            Protocol.SHADOWSOCKS -> XrayEngine(ctx)
            // The SSH engine gets a Context only when the app's adblock setting is on, and null
            // otherwise. The cast fails if applicationContext is not KalaApp.
            Protocol.SSH -> SshEngine(adBlock = if ((ctx.applicationContext as KalaApp).settings.adblock) ctx else null)
            Protocol.SLOWDNS -> SlowDnsEngine(ctx)
        }
    }
}
