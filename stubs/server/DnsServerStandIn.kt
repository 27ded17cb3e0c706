/*
 * Stand-in DNS server for the DNS tool's runs (no DNS server can be had here): UDP on 127.0.0.1,
 * answering A queries from its own table and NXDOMAIN for other names.
 */
package com.torbeza.vpn.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

class DnsServerStandIn(private val table: Map<String, String>) {
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val address: String get() = "127.0.0.1:${socket.localPort}"

    fun start(): DnsServerStandIn {
        Thread {
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(p) }.onFailure { return@Thread }
                val q = buf.copyOf(p.length)
                // question name: labels from offset 12
                var i = 12; val labels = mutableListOf<String>()
                while (q[i].toInt() != 0) { val n = q[i].toInt(); labels += String(q, i + 1, n); i += n + 1 }
                val questionEnd = i + 5
                val ip = table[labels.joinToString(".").lowercase()]
                val out = ByteBuffer.allocate(512)
                out.put(q, 0, 2)                                     // id
                out.putShort(if (ip != null) 0x8180.toShort() else 0x8183.toShort())
                out.putShort(1); out.putShort(if (ip != null) 1 else 0); out.putShort(0); out.putShort(0)
                out.put(q, 12, questionEnd - 12)                    // the question
                if (ip != null) {
                    out.putShort(0xC00C.toShort()); out.putShort(1); out.putShort(1); out.putInt(60); out.putShort(4)
                    out.put(InetAddress.getByName(ip).address)
                }
                socket.send(DatagramPacket(out.array(), out.position(), p.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() = socket.close()
}
