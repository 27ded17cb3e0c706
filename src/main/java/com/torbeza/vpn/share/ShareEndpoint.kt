/*
 * Describes a named IPv4 interface and decides whether a peer address lies on its subnet as a
 * usable host.
 */
package com.torbeza.vpn.share

import java.net.Inet4Address
import java.net.InetAddress

/** Interface IPv4 nommée, avec son adresse et la longueur de préfixe de son sous-réseau. */
data class ShareEndpoint(
    val name: String,
    val address: Inet4Address,
    val prefix: Int,
) {
    /**
     * Folds the address bytes big-endian into the low 32 bits. Masking each byte with 0xff undoes
     * sign extension, so the byte -64 adds 192.
     */
    private fun InetAddress.bits(): Long =
        address.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }

    /** Accepte seulement les hôtes utilisables du segment, jamais l'adresse elle-même. */
    fun contains(peer: InetAddress): Boolean {
        if (peer !is Inet4Address || peer == address || prefix !in 8..30) return false
        // With prefix 24, mask is 0xffffff00 and hostMask is 0xff. Host part 0 (the network
        // address) and 0xff (broadcast) are rejected. Prefixes outside 8..30, including /31 and
        // /32, are rejected before this point.
        val mask = (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL
        val hostMask = 0xffff_ffffL xor mask
        val hostBits = peer.bits() and hostMask
        return (peer.bits() and mask) == (address.bits() and mask) && hostBits != 0L && hostBits != hostMask
    }
}
