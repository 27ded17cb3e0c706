/*
 * Checks proxy requests and converts them for relaying, so that connections go only to public
 * hosts. parseHttp reads a client's HTTP proxy request line and headers byte by byte and passes
 * the target through destination. For plain HTTP it rebuilds a trimmed header that ends with
 * Connection: close, and it returns the Content-Length for the caller to relay. writeConnect
 * validates a target again and encodes a SOCKS5 CONNECT request, and skipSocksReply consumes the
 * matching success reply on the same stream. basic and equalSecret compare credentials with
 * MessageDigest.isEqual.
 */
package com.torbeza.vpn.share

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.Inet6Address
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

object ShareProtocol {
    /**
     * Matches one DNS label of 1 to 63 lowercase letters, digits or inner hyphens, so "a-b"
     * matches but "-a" and "a-" do not.
     */
    private val label = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    data class Destination(val host: String, val port: Int)

    /**
     * For CONNECT, header is empty; otherwise it holds the rebuilt request, and bodyBytes is the
     * Content-Length still to be relayed after it.
     */
    data class HttpRequest(
        val target: Destination,
        val connect: Boolean,
        val credentials: String?,
        val header: ByteArray,
        val bodyBytes: Long,
    )

    // Accepts only public hostnames, public IPv4 addresses and global unicast IPv6 addresses.
    fun destination(
        host: String,
        port: Int,
    ): Destination {
        require(port in 1..65535)
        // Any colon marks an IPv6 literal, and its brackets must be both present or both absent;
        // the result is Java's unbracketed textual form.
        if (host.contains(':')) {
            require(host.startsWith("[") == host.endsWith("]"))
            return Destination(Inet6Address.getByAddress(null, publicIpv6(host), -1).hostAddress, port)
        }
        // A trailing dot is dropped, so "Example.COM." becomes "example.com".
        val normalized = host.lowercase(Locale.ROOT).removeSuffix(".")
        require(normalized.length in 1..253 && normalized.all { it.code < 128 })
        val labels = normalized.split('.')
        // Any letter or hyphen makes this a hostname, which needs at least two valid labels and a
        // final label containing a letter.
        if (!normalized.all { it.isDigit() || it == '.' }) {
            require(labels.size >= 2 && labels.all { it.matches(label) } && labels.last().any { it in 'a'..'z' })
            require(labels.last() !in setOf("local", "localhost", "internal", "invalid", "test", "example", "home", "", "onion"))
            require(!labels.all { it.matches(Regex("[0-9]+")) })
            return Destination(normalized, port)
        }
        require(labels.size == 4 && labels.all { it.matches(Regex("[0-9]{1,3}")) && it.toInt() <= 255 })
        val address = labels.map { it.toInt() }
        // Reject private, loopback, link-local, shared, documentation and multicast ranges.
        require(address[0] in 1..223 && address[0] !in setOf(10, 127) &&
            !(address[0] == 100 && address[1] in 64..127) &&
            !(address[0] == 169 && address[1] == 254) &&
            !(address[0] == 172 && address[1] in 16..31) &&
            !(address[0] == 192 && (address[1] == 168 || address[1] == 0 || address[1] == 88 && address[2] == 99)) &&
            !(address[0] == 198 && (address[1] in 18..19 || address[1] == 51 && address[2] == 100)) &&
            !(address[0] == 203 && address[1] == 0 && address[2] == 113) &&
            address[0] != 224 && address[3] >= 0
        )
        return Destination(normalized, port)
    }

    /**
     * Parses the literal without any lookup into 16 big-endian bytes; "2606:4700::1111" gives head
     * [0x2606, 0x4700] and tail [0x1111], with five zero groups inserted between them.
     */
    private fun publicIpv6(raw: String): ByteArray {
        val address = raw.removePrefix("[").removeSuffix("]")
        // Only hex digits and colons are allowed, so zone suffixes and embedded dotted IPv4 forms
        // are rejected.
        require(address.length in 2..39 && address.all { it in "0123456789abcdefABCDEF:" })
        val parts = address.split("::")
        require(parts.size <= 2)
        fun groups(value: String): List<Int> =
            if (value.isEmpty()) {
                emptyList()
            } else {
                value.split(':').map { part ->
                    require(part.length in 1..4)
                    part.toInt(16)
                }
            }
        val head = groups(parts[0])
        val tail = if (parts.size == 2) groups(parts[1]) else emptyList()
        // With "::", at least one group must be elided; without it, exactly eight groups are
        // needed. "::" alone becomes all zeros and then fails the 0x2000 check.
        require(if (parts.size == 2) head.size + tail.size < 8 else head.size == 8)
        val all = head + List(8 - head.size - tail.size) { 0 } + tail
        // Only global unicast space, excluding 6to4, documentation and other special-purpose blocks.
        require(all[0] in 0x2000..0x3FFF)
        require(all[0] != 0x2002)
        require(!(all[0] == 0x2001 && (all[1] < 0x0200 || all[1] == 0x0DB8)))
        require(!(all[0] == 0x3FFF && all[1] < 0x1000))
        // Each 16-bit group becomes two bytes, high byte first; toByte keeps the low eight bits,
        // so 0x2606 yields 0x26, 0x06.
        return ByteArray(16) { index ->
            val value = all[index / 2]
            (if (index % 2 == 0) value ushr 8 else value).toByte()
        }
    }

    /**
     * MessageDigest.isEqual's running time does not depend on where the bytes first differ.
     */
    fun equalSecret(
        actual: String,
        expected: String,
    ): Boolean = MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())

    fun basic(
        header: String?,
        user: String,
        pass: String,
    ): Boolean {
        // A missing header, a non-Basic header or one over 1024 characters fails before decoding;
        // bad Base64 throws, and runCatching turns that into false. "Basic dTpw" decodes to "u:p".
        if (header == null || !header.startsWith("Basic ", ignoreCase = true) || header.length > 1024) return false
        return runCatching {
            equalSecret(
                String(Base64.getDecoder().decode(header.substring(6)), Charsets.UTF_8),
                "$user:$pass",
            )
        }.getOrDefault(false)
    }

    /**
     * Returns one CRLF-terminated line without its terminator, with one char per byte. End of
     * stream, a CR without LF, a bare LF or other control bytes, or more than limit bytes each
     * throw IllegalArgumentException.
     */
    private fun InputStream.line(limit: Int): String {
        val value = ByteArrayOutputStream()
        while (true) {
            val byte = read()
            require(byte >= 0)
            if (byte == '\r'.code) {
                require(read() == '\n'.code)
                return value.toString("ISO-8859-1")
            }
            require(byte in 32..126 || byte == '\t'.code || byte >= 128)
            require(value.size() < limit)
            value.write(byte)
        }
    }

    // Parses a proxy request and, for plain HTTP, rebuilds the header to forward upstream.
    fun parseHttp(input: InputStream): HttpRequest {
        // The request line must split on single spaces into exactly method, target and version.
        val first = input.line(4096).split(' ')
        require(first.size == 3 && first[0].matches(Regex("[A-Z]{3,10}")) &&
            first[2] in setOf("HTTP/1.0", "HTTP/1.1")
        )
        val connect = first[0] == "CONNECT"
        val uri = URI(if (connect) "http://${first[1]}" else first[1])
        require(uri.scheme.equals("http", true) && uri.host != null && uri.rawUserInfo == null && uri.rawFragment == null)
        if (connect) {
            // CONNECT needs an explicit port and nothing after it.
            require(uri.port > 0 && (uri.rawPath ?: "").isEmpty() && uri.rawQuery == null)
        }
        // Non-public targets throw here before any header is read; port 80 is the default.
        val target = destination(uri.host, if (uri.port == -1) 80 else uri.port)
        val headers = LinkedHashMap<String, Pair<String, String>>()
        // The request line, each header line and their CRLFs count toward a 16384-byte cap, with
        // at most 64 headers.
        var bytes = first.joinToString(" ").length + 2
        while (true) {
            val line = input.line(4096)
            bytes += line.length + 2
            require(bytes <= 16384 && headers.size < 64)
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            require(separator > 0 && line.substring(0, separator).matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")))
            val name = line.substring(0, separator).lowercase(Locale.ROOT)
            // Names are unique without regard to case; the map keeps the original spelling and the
            // trimmed value in arrival order.
            require(!headers.containsKey(name))
            val value = line.substring(separator + 1).trim()
            require(value.all { it.code >= 32 && it.code != 127 })
            headers[name] = line.substring(0, separator) to value
        }
        // Without Transfer-Encoding, the body is framed only by Content-Length.
        require(!headers.containsKey("transfer-encoding") && !headers.containsKey("upgrade") && !headers.containsKey("expect"))
        val length = headers["content-length"]?.second?.let {
            // A 19-digit value above Long.MAX_VALUE makes toLong throw NumberFormatException.
            require(it.matches(Regex("[0-9]{1,19}")))
            it.toLong()
        } ?: 0L
        require(!connect || length == 0L)
        val credentials = headers["proxy-authorization"]?.second
        if (connect) {
            return HttpRequest(target, true, credentials, ByteArray(0), 0)
        }
        val connectionTokens =
            headers["connection"]?.second.orEmpty().split(',').map { it.trim().lowercase(Locale.ROOT) }
        require(!connectionTokens.contains("content-length") && !connectionTokens.contains("host"))
        val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        // Only an IPv6 host from destination contains a colon and gets brackets; the port is added
        // unless it is 80, as in "[2606:4700:0:0:0:0:0:1111]:8080".
        val authority =
            (if (target.host.contains(':')) {
                "[${target.host}]"
            } else {
                target.host
            }) + if (target.port == 80) "" else ":${target.port}"
        val filtered =
            buildString {
                // The client's Host is replaced by one built from the validated target, and the
                // version is always HTTP/1.1.
                append(first[0]).append(' ').append(path).append(" HTTP/1.1\r\n")
                append("Host: ").append(authority).append("\r\n")
                headers.forEach { (name, value) ->
                    if (name != "host" && !name.startsWith("proxy-") && name !in
                            setOf(
                                "connection",
                                "keep-alive",
                                "te",
                                "trailer",
                                "upgrade",
                                "transfer-encoding",
                            ) && name !in connectionTokens
                    ) {
                        append(value.first).append(": ").append(value.second).append("\r\n")
                    }
                }
                // Connection: close asks upstream to end after one response.
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.ISO_8859_1)
        return HttpRequest(target, false, credentials, filtered, length)
    }

    /**
     * Decodes a SOCKS5 address by type: 1 reads four IPv4 bytes, 3 reads a length-prefixed name,
     * and 4 reads sixteen IPv6 bytes.
     */
    fun readHost(
        input: DataInputStream,
        type: Int,
    ): String =
        when (type) {
            1 ->
                ByteArray(4).also { input.readFully(it) }.joinToString(".") {
                    // Masking turns a signed byte such as -1 back into 255.
                    it.toInt().and(0xFF).toString()
                }
            3 -> {
                val length = input.readUnsignedByte()
                require(length > 0)
                ByteArray(length).also { input.readFully(it) }.toString(Charsets.US_ASCII)
            }
            4 -> Inet6Address.getByAddress(null, ByteArray(16).also { input.readFully(it) }, -1).hostAddress
            else -> throw IllegalArgumentException("Unsupported address")
        }

    fun writeConnect(
        out: DataOutputStream,
        target: Destination,
    ) {
        // Validating again normalizes the host and rejects any non-public Destination built
        // elsewhere.
        val destination = destination(target.host, target.port)
        val host = destination.host
        // These are version 5, command 1 (CONNECT) and a reserved zero, followed by the address
        // type.
        out.write(byteArrayOf(5, 1, 0))
        if (':' in host) {
            out.writeByte(4)
            out.write(publicIpv6(host))
        } else if (host.all { it.isDigit() || it == '.' }) {
            out.writeByte(1)
            out.write(host.split('.').map(String::toInt).map(Int::toByte).toByteArray())
        } else {
            val bytes = host.toByteArray(Charsets.US_ASCII)
            out.writeByte(3)
            // destination caps names at 253 characters, so the length fits in one byte.
            out.writeByte(bytes.size)
            out.write(bytes)
        }
        // The port is written as two big-endian bytes.
        out.writeShort(destination.port)
        out.flush()
    }

    fun skipSocksReply(input: DataInputStream) {
        // Version 5, reply 0 (success) and reserved 0 are required; any other reply throws.
        require(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0 && input.readUnsignedByte() == 0)
        val type = input.readUnsignedByte()
        val length =
            when (type) {
                1 -> 4
                3 -> input.readUnsignedByte()
                4 -> 16
                else -> error("SOCKS address")
            }
        // Skips the bound address plus two port bytes, so an IPv4 reply consumes six more bytes.
        input.readFully(ByteArray(length + 2))
    }
}
