/*
 * Runs one SOCKS5 UDP association. run replies on the control socket with a loopback datagram
 * port, then blocks until that connection ends. Meanwhile an upstream thread wraps each client
 * datagram into a udpgw frame. A downstream thread, started when the channel opens, unwraps
 * replies back to the latest client address. Each destination gets a flow id, and its original
 * SOCKS header is stored so replies reuse it. Control EOF, idle timeout or a channel error all
 * call close, which shuts every socket so the other loops fail and exit.
 */
package com.torbeza.vpn.engine

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Relais UDP d'une association SOCKS5 : répond sur la connexion de contrôle avec l'adresse d'un
 * DatagramSocket local, transmet les datagrammes SOCKS5 reçus sur ce port en paquets badvpn-udpgw
 * sur un canal ouvert via [open], et renvoie les réponses au client UDP. Best-effort : sans udpgw
 * joignable, le relais se ferme.
 */
class UdpGwRelay(
    private val control: Socket,
    private val open: () -> UdpGwChannel,
) {
    /**
     * Bound to loopback on an ephemeral port, so only local clients can reach it. That port is
     * sent in the reply.
     */
    private val ds = DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))
    @Volatile private var closed = false
    @Volatile private var chan: UdpGwChannel? = null
    @Volatile private var client: SocketAddress? = null
    // En-tête SOCKS5 de chaque flux (clé → id), pour réémettre la réponse côté client.
    private val ids = HashMap<String, Int>()
    /**
     * Both maps are guarded by the ids monitor. Ids are given as 1, 2, 3… in first-seen order and
     * are never removed.
     */
    private val headers = HashMap<Int, ByteArray>()

    /** Bloquant ; à exécuter sur un thread dédié. */
    fun run() {
        try {
            // Réponse SOCKS5 d'association UDP (adresse du DatagramSocket local) ; la connexion
            // de contrôle reste ouverte tant que dure l'association.
            val port = ds.localPort
            control.getOutputStream().apply {
                write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1,
                    (port shr 8).toByte(), port.toByte()))
                flush()
            }
            thread(isDaemon = true, name = "udpgw-up") {
                try { pump() } catch (_: Throwable) {}
                close()
            }
            // Drains the control stream until EOF, so the association lasts as long as that TCP
            // connection.
            try { while (control.getInputStream().read() >= 0) Unit } catch (_: Throwable) {}
        } finally { close() }
    }

    private fun pump() {
        val buf = ByteArray(65535)
        // After two idle minutes, receive throws SocketTimeoutException, which ends pump and then
        // the whole relay through the thread's close call.
        ds.soTimeout = IDLE_MS
        while (!closed) {
            val pkt = DatagramPacket(buf, buf.size)
            ds.receive(pkt) // SocketTimeout après IDLE_MS : inactivité = on libère le relais.
            // buf is reused for every datagram. Datagrams whose header can't be parsed are dropped
            // silently.
            val h = UdpGwCodec.parseSocks(buf, pkt.length) ?: continue
            if (h.port == 443) continue // UDP/443 (QUIC) ignoré.
            // Adresse de type domaine : résolue ici (avec cache) avant l'envoi à badvpn-udpgw.
            val ip = h.ip ?: resolve(h.domain!!) ?: continue
            val dest = ip  // IP cible résolue, pour le flux udpgw ci-dessous
            // Only the latest sender is kept, and replies for every flow go to it.
            client = pkt.socketAddress
            val key = "${h.domain ?: ip.joinToString(".")}:${h.port}"
            val conId = synchronized(ids) {
                // A new key gets ids.size + 1, and its header bytes are saved for rebuilding
                // replies.
                ids[key] ?: (ids.size + 1).also { id -> headers[id] = buf.copyOfRange(0, h.length); ids[key] = id }
            }
            // An id above 65535 doesn't fit the 2-byte conId field, so those datagrams are
            // dropped.
            if (conId > 0xFFFF) continue
            // The channel opens on the first datagram that gets this far. If opening fails, pump
            // returns and the relay closes.
            val ch = chan ?: openChannel() ?: return
            val pkt2 = UdpGwCodec.encode(conId, dest, h.port, buf, h.length, pkt.length - h.length)
            synchronized(ch) { ch.output.write(pkt2); ch.output.flush() }
        }
    }

    private fun openChannel(): UdpGwChannel? {
        val ch = try { open() } catch (e: Exception) {
            // The counters are shared by all relays, so only the first three failures and openings
            // are logged process-wide.
            if (failures.incrementAndGet() <= 3)
                com.torbeza.vpn.service.EventLog.add(
                    "UDP (udpgw) : ouverture impossible (${e.javaClass.simpleName}: ${e.message?.take(80)}) ; vérifiez le port udpgw du serveur")
            return null
        }
        chan = ch
        if (opened.incrementAndGet() <= 3)
            com.torbeza.vpn.service.EventLog.add("UDP (udpgw) : flux UDP ouvert à travers le tunnel")
        // Réponses : badvpn-udpgw → SOCKS5 UDP (en-tête du flux d'origine) → client.
        thread(isDaemon = true, name = "udpgw-down") {
            try {
                val ins = DataInputStream(ch.input)
                while (!closed) {
                    // The length prefix is little-endian, so bytes 0x6D, 0x00 read as 109.
                    val len = ins.readUnsignedByte() or (ins.readUnsignedByte() shl 8)
                    val body = ByteArray(len)
                    ins.readFully(body)
                    val p = UdpGwCodec.decode(body) ?: continue
                    val dst = client ?: continue
                    // When no header is stored for the conId, one is built from the reply's IPv4
                    // address and port.
                    val header = synchronized(ids) { headers[p.conId] }
                        ?: byteArrayOf(0, 0, 0, 1, p.ip[0], p.ip[1], p.ip[2], p.ip[3],
                            (p.port shr 8).toByte(), p.port.toByte())
                    val out = ByteArray(header.size + p.data.size)
                    System.arraycopy(header, 0, out, 0, header.size)
                    System.arraycopy(p.data, 0, out, header.size, p.data.size)
                    ds.send(DatagramPacket(out, out.size, dst))
                }
            } catch (_: Throwable) {}
            close()
        }
        return ch
    }

    private fun close() {
        // Once closed is set, later calls return at once. Closing ds and control unblocks the
        // receive and read calls in the other threads.
        if (closed) return
        closed = true
        runCatching { ds.close() }
        runCatching { chan?.close() }
        runCatching { control.close() }
    }

    companion object {
        private const val IDLE_MS = 120_000
        private val opened = AtomicInteger()
        private val failures = AtomicInteger()
        // Cache DNS des résolutions UDP : 5 min en succès, 60 s en échec.
        private val dns = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, ByteArray?>>()

        /** Résolution DNS (première adresse IPv4) avec cache. */
        private fun resolve(domain: String): ByteArray? {
            val now = System.currentTimeMillis()
            // A cached success is reused for 5 minutes, and a cached failure (null) for 60
            // seconds.
            dns[domain]?.let { (ts, ip) -> if (now - ts < if (ip != null) 300_000 else 60_000) return ip }
            val ip = runCatching {
                java.net.InetAddress.getAllByName(domain).firstOrNull { it is java.net.Inet4Address }?.address
            }.getOrNull()
            // Once the cache holds more than 500 names, it is emptied completely rather than
            // trimmed entry by entry.
            if (dns.size > 500) dns.clear()
            dns[domain] = now to ip
            return ip
        }
    }
}
