package com.torbeza.vpn.tools

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnostic DNS : interroge un résolveur par UDP et lit le RCODE, le nombre de
 * réponses, le flag TC (troncature) et la taille en octets. Construction et lecture
 * des paquets DNS sont faites à la main.
 */
object DnsTool {

    const val TYPE_A = 1
    const val TYPE_NS = 2
    const val TYPE_TXT = 16

    data class Result(
        val ok: Boolean,
        val rcode: Int,
        val truncated: Boolean,
        val answers: Int,
        val size: Int,
        val ms: Long,
        val error: String? = null,
    ) {
        override fun toString(): String = if (error != null) {
            "échec : $error (${ms}" + ""
        } else {
            buildString {
                append(rcodeName(rcode)); append("" + answers + " réponse(s) · "); append("${size} octets")
                append(if (truncated) "" else "")
                append("" + ms + "")
            }
        }
    }

    fun rcodeName(r: Int) = when (r) {
        0 -> "NOERROR"; 1 -> "FORMERR"; 2 -> "SERVFAIL"; 3 -> "NXDOMAIN"
        4 -> "NOTIMP"; 5 -> "REFUSED"
        else -> "RCODE$r"
    }

    /** Construit une requête DNS. [edns] ajoute une pseudo-section OPT (EDNS0, taille 4096). */
    fun buildQuery(id: Int, domain: String, type: Int, edns: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        fun w16(v: Int) { out.write((v shr 8) and 0xFF); out.write(v and 0xFF) }

        w16(id); w16(0x0100) // RD — demande de récursion
        w16(1)               // QDCOUNT
        w16(0); w16(0)       // AN, NS
        w16(if (edns) 1 else 0) // ARCOUNT (la section OPT)
        // QNAME : labels de longueur + octet nul final.
        for (label in domain.trim().trim('.').split('.')) {
            val b = label.toByteArray()
            require(b.size in 1..63) { "Nom de domaine invalide" }
            out.write(b.size); out.write(b)
        }
        out.write(0)
        w16(type); w16(1) // QTYPE, QCLASS = IN

        if (edns) {
            // Pseudo-section OPT : NAME=racine, TYPE=OPT, taille UDP=4096.
            out.write(0)
            w16(41); w16(4096); w16(0); w16(0); w16(0)
        }
        return out.toByteArray()
    }

    /** Lit l'en-tête de la réponse. */
    fun parse(resp: ByteArray, len: Int, id: Int, ms: Long): Result? {
        if (len < 12) return null
        fun r16(o: Int) = ((resp[o].toInt() and 0xFF) shl 8) or (resp[o + 1].toInt() and 0xFF)
        val rid = r16(0)
        if (rid != id) return null // ce n'est pas notre réponse
        val flags = r16(2)
        if ((flags and 0x8000) == 0) return null // c'était une requête, pas une réponse
        val an = r16(6)
        return Result(
            ok = true,
            rcode = flags and 0x0F,
            truncated = (flags and 0x0200) != 0,
            answers = an,
            size = len,
            ms = ms,
        )
    }

    /** Interroge [resolver] ("hôte" ou "hôte:port") et renvoie le résultat de diagnostic. */
    suspend fun query(resolver: String, domain: String, type: Int, timeoutMs: Int = 3000): Result = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        try {
            // A bare IPv6 address has several colons and no port.
            val bareIpv6 = resolver.count { it == ':' } > 1 && !resolver.startsWith("[")
            val host = if (bareIpv6) resolver else resolver.substringBefore(':')
            val port = if (bareIpv6) 53 else resolver.substringAfter(':', "53").toIntOrNull() ?: 53
            val id = SecureRandom().nextInt(0x10000)
            val packet = buildQuery(id, domain, type, edns = true)

            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.send(DatagramPacket(packet, packet.size, InetSocketAddress(InetAddress.getByName(host), port)))
                val buf = ByteArray(4096)
                val resp = DatagramPacket(buf, buf.size)
                socket.receive(resp) // bloque jusqu'à la réponse ou le timeout
                val ms = System.currentTimeMillis() - started
                parse(buf, resp.length, id, ms)
                    ?: Result(false, 0, false, 0, 0, System.currentTimeMillis() - started, "réponse invalide")
            }
        } catch (_: SocketTimeoutException) {
            Result(false, 0, false, 0, 0, System.currentTimeMillis() - started, "pas de réponse (délai dépassé)")
        } catch (e: Exception) {
            Result(false, 0, false, 0, 0, System.currentTimeMillis() - started, "${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }
}
