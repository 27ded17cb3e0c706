/*
 * Recovers the host a client is asking for from the first bytes it sends. readHello gathers those
 * bytes and stops early once complete judges the header block or TLS record whole. name then
 * parses the bytes, as an HTTP Host header on port 80 or as a TLS ClientHello server name on any
 * other port.
 */
package com.torbeza.vpn.engine

import java.net.Socket
import java.net.SocketTimeoutException

/** Host names off a client's first bytes. */
object Sniff {
    // The Host header is only read on plain HTTP/1.x request lines.
    private val METHOD = Regex("^(GET|POST|HEAD|PUT|DELETE|OPTIONS|PATCH) ")
    /**
     * The match is case-insensitive and per line, and the capture stops at whitespace or a colon,
     * so "Host: example.com:8080" yields example.com.
     */
    private val HOST = Regex("(?im)^host:[ \\t]*([^\\s:]+)")

    private fun u16(b: ByteArray, p: Int) =
        ((b[p].toInt() and 0xff) shl 8) or (b[p + 1].toInt() and 0xff)

    /** The best name we have: the HTTP Host header on port 80, the TLS SNI
     *  otherwise, or null when neither is found. */
    fun name(b: ByteArray, len: Int, port: Int): String? =
        if (port == 80) httpHost(b, len) else tlsSni(b, len)

    /** Host name out of a TLS ClientHello record, or null if not found. */
    fun tlsSni(b: ByteArray, len: Int): String? {
        // Requires a handshake record (0x16) holding a ClientHello (type 1), and at least 44 bytes
        // so the session-id length at offset 43 can be read.
        if (len < 44 || b[0].toInt() != 0x16 || b[5].toInt() != 0x01) return null
        // 5 record header + 4 handshake header + 2 version + 32 random
        var p = 43
        p += 1 + (b[p].toInt() and 0xff)              // session id
        if (p + 2 > len) return null
        p += 2 + u16(b, p)                            // cipher suites
        if (p + 1 > len) return null
        p += 1 + (b[p].toInt() and 0xff)              // compression methods
        if (p + 2 > len) return null
        p += 2
        // The extensions block is clipped to the bytes actually read, so a truncated hello only
        // scans what arrived.
        val extEnd = minOf(len, p + u16(b, p - 2))
        while (p + 4 <= extEnd) {
            val type = u16(b, p)
            val dataLen = u16(b, p + 2)
            // Type 0 is server_name; its name starts 9 bytes past the extension start.
            if (type == 0 && dataLen >= 5 && p + 9 <= len) {
                // extension: list length(2), name type(1), name length(2), name
                val nameLen = u16(b, p + 7)
                return if (p + 9 + nameLen <= len) {
                    String(b, p + 9, nameLen, Charsets.US_ASCII).lowercase()
                } else {
                    null
                }
            }
            p += 4 + dataLen
        }
        return null
    }

    /** Host name out of a plain HTTP/1.x request, or null if not found. */
    fun httpHost(b: ByteArray, len: Int): String? {
        // ISO-8859-1 maps each byte to one char, and only the first 2048 bytes are searched.
        val text = String(b, 0, minOf(len, 2048), Charsets.ISO_8859_1)
        if (!METHOD.containsMatchIn(text)) return null
        return HOST.find(text)?.groupValues?.get(1)?.lowercase()
    }

    /** True once [n] bytes read so far are enough to (not) extract a host from. */
    private fun complete(b: ByteArray, n: Int, port: Int): Boolean {
        if (n >= b.size) return true
        // A full header block ends with CRLF CRLF, a TLS record with its
        // declared length — stop reading as soon as the hello is complete.
        if (port == 80) {
            val text = String(b, 0, n, Charsets.ISO_8859_1)
            return text.contains("\r\n\r\n") || n >= 2048
        }
        // The record length sits at bytes 3 and 4, after which the 5-byte header follows; a
        // declared length of 512 needs 517 bytes.
        if (n >= 5 && b[0].toInt() == 0x16) return n >= 5 + u16(b, 3)
        // Not HTTP, not TLS: whatever has arrived is enough.
        return n > 0
    }

    /**
     * Read the client's first flight off the socket with a short read
     * timeout; the socket's previous soTimeout is restored on exit, and a
     * failure to restore it is ignored.
     */
    fun readHello(sock: Socket, port: Int): ByteArray? {
        val buf = ByteArray(8192)
        var n = 0
        val saved = sock.soTimeout
        // A 400 ms read timeout keeps a silent client from stalling the read; a timeout keeps
        // whatever has already arrived.
        sock.soTimeout = 400
        try {
            val ins = sock.getInputStream()
            while (n < buf.size) {
                val r = ins.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
                if (complete(buf, n, port)) break
            }
        } catch (e: SocketTimeoutException) {
            // whatever arrived is what we return
        } finally {
            runCatching { sock.soTimeout = saved }
        }
        // Returns a copy trimmed to the bytes read, or null if nothing arrived.
        return if (n > 0) buf.copyOf(n) else null
    }
}
