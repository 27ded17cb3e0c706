/*
 * Converts between SOCKS5 UDP datagram headers and badvpn-udpgw frames. parseSocks reads the
 * client's header, encode builds an IPv4 frame with its length prefix, and decode reads a frame
 * body that comes back. Decode drops keep-alive and IPv6 frames.
 */
package com.torbeza.vpn.engine

/**
 * Protocole badvpn-udpgw : 2 octets de taille little-endian, puis le paquet
 * `flags(1) conid(2 LE) adresse(IPv4 4 | IPv6 16) port(2 BE) données`.
 */
object UdpGwCodec {
    const val FLAG_KEEPALIVE = 0x01
    const val FLAG_IPV6 = 0x08

    class Packet(
        val flags: Int,
        val conId: Int,
        /** 4 octets (IPv4) — IPv6 non relayé. */
        val ip: ByteArray,
        val port: Int,
        val data: ByteArray,
    )

    /** Forme décodée d'un en-tête de datagramme SOCKS5 UDP (RFC 1928). */
    class SocksHeader(
        val atyp: Int,
        val ip: ByteArray?,
        val domain: String?,
        val port: Int,
        /** Octets consommés par l'en-tête = début des données utiles. */
        val length: Int,
    )

    fun encode(conId: Int, ip: ByteArray, port: Int, data: ByteArray, off: Int, len: Int): ByteArray {
        require(ip.size == 4) { "IPv4 uniquement" }
        /**
         * The body is flags 1 + conId 2 + IPv4 4 + port 2 + payload. For example, len 100 gives
         * 109, written as prefix bytes 0x6D, 0x00.
         */
        val body = 1 + 2 + 4 + 2 + len
        val out = ByteArray(2 + body)
        out[0] = (body and 0xFF).toByte()
        out[1] = ((body shr 8) and 0xFF).toByte()
        // flags = 0 : IPv4, pas de keep-alive.
        out[3] = (conId and 0xFF).toByte()
        out[4] = ((conId shr 8) and 0xFF).toByte()
        System.arraycopy(ip, 0, out, 5, 4)
        out[9] = ((port shr 8) and 0xFF).toByte()
        out[10] = (port and 0xFF).toByte()
        System.arraycopy(data, off, out, 11, len)
        return out
    }

    /** Décode le corps d'un paquet (sans le préfixe de taille). null = ignoré (IPv6/keep-alive/invalide). */
    fun decode(p: ByteArray): Packet? {
        // The flags are checked before the full length, so a short keep-alive frame is rejected
        // without reading past its end.
        if (p.size < 3) return null
        val flags = p[0].toInt() and 0xFF
        if (flags and FLAG_KEEPALIVE != 0 || flags and FLAG_IPV6 != 0) return null
        // 9 bytes cover flags, conId, the IPv4 address and the port. An empty payload yields data
        // of length 0.
        if (p.size < 9) return null
        return Packet(
            flags,
            (p[1].toInt() and 0xFF) or ((p[2].toInt() and 0xFF) shl 8),
            p.copyOfRange(3, 7),
            ((p[7].toInt() and 0xFF) shl 8) or (p[8].toInt() and 0xFF),
            p.copyOfRange(9, p.size),
        )
    }

    /** Décode `RSV FRAG ATYP DST.ADDR DST.PORT` à partir de [b] ; null si incomplet, fragmenté ou type d'adresse non géré. */
    fun parseSocks(b: ByteArray, len: Int): SocksHeader? {
        // 10 bytes is the smallest IPv4 header. b[2] is FRAG, and any nonzero fragment number
        // rejects the datagram. ATYP 4 (IPv6) falls through to null.
        if (len < 10 || b[2].toInt() != 0) return null
        return when (b[3].toInt()) {
            1 -> SocksHeader(1, b.copyOfRange(4, 8), null,
                ((b[8].toInt() and 0xFF) shl 8) or (b[9].toInt() and 0xFF), 10)
            3 -> {
                val l = b[4].toInt() and 0xFF
                // A domain header is RSV 2 + FRAG 1 + ATYP 1 + length byte 1 + name l + port 2 = 7
                // + l bytes; for example "a.io" gives 11. The name is decoded with the platform
                // default charset.
                if (len < 7 + l) null else SocksHeader(3, null,
                    String(b, 5, l), ((b[5 + l].toInt() and 0xFF) shl 8) or (b[6 + l].toInt() and 0xFF), 7 + l)
            }
            else -> null
        }
    }
}
