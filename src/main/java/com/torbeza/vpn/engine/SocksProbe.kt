/*
 * Probes connectivity through a local SOCKS5 proxy by opening a raw socket, doing the
 * no-authentication SOCKS5 greeting and a CONNECT by domain name, then sending one HTTP GET and
 * reading the answer. run checks a fixed plain-HTTP endpoint for a 204 status. runTarget checks a
 * ProbeTarget, with optional TLS and an expected status code. httpBody returns the response body
 * instead of a verdict. All three repeat the same handshake sequence on Dispatchers.IO, which
 * keeps the blocking socket calls off the caller's thread.
 */
package com.torbeza.vpn.engine

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vérifie, via le proxy SOCKS5 local du moteur, que des connexions sortantes
 * s'ouvrent réellement à travers le tunnel.
 */
object SocksProbe {

    /**
     * Failures are returned as a ProbeResult rather than thrown. Explicit SOCKS refusals return
     * early, and any exception is caught and reported with the active phase, so phase must be
     * reassigned before each stage.
     */
    suspend fun run(port: Int, timeoutMs: Int = 6000): ProbeResult = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        var phase = "connexion au moteur local"
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("", port), timeoutMs)
                // The same timeout covers the connect and every later read, so a silent proxy
                // fails the probe after timeoutMs instead of blocking.
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                val inp = DataInputStream(socket.getInputStream())

                phase = "salutation SOCKS5"
                // The SOCKS5 greeting is version 5, one method offered, method 0x00 (no
                // authentication). The reply's second byte is the chosen method, and anything
                // other than 0x00 is treated as a refusal.
                out.write(byteArrayOf(0x05, 0x01, 0x00))
                out.flush()
                val greeting = ByteArray(2)
                inp.readFully(greeting)
                if (greeting[1] != 0x00.toByte()) {
                    return@withContext ProbeResult(false, since(t0), "SOCKS5 refusé")
                }

                phase = "ouverture via le serveur du fournisseur"
                val host = "connectivitycheck.gstatic.com".toByteArray()
                // The CONNECT request uses address type 0x03 (domain name), followed by a length
                // byte, the name bytes and the port as two big-endian bytes. Here that is 29 for
                // the 29-byte hostname and 0x00, 80 for port 80.
                out.write(
                    byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) +
                        host + byteArrayOf(0x00, 80)
                )
                out.flush()
                val reply = ByteArray(4)
                inp.readFully(reply)
                // Reply byte 1 is the proxy's status. A non-zero value means the proxy could not
                // open the connection, and that value is shown in the message.
                if (reply[1] != 0x00.toByte()) {
                    return@withContext ProbeResult(
                        false, since(t0), "le serveur refuse la connexion (code ${reply[1]})"
                    )
                }
                // adresse liée de la réponse (taille variable selon le type)
                val skip = when (reply[3].toInt()) {
                    0x01 -> 6 // IPv4 + port
                    0x04 -> 18 // IPv6 + port
                    else -> inp.readUnsignedByte() + 2 // domaine + port
                }
                // The bound address must be consumed so that the next read starts at the HTTP
                // response. For a domain reply whose length byte is 11, skip is 11 + 2 = 13.
                inp.skipBytes(skip)

                phase = "réponse d'Internet"
                val request = "GET /generate_204 HTTP/1.1\r\n" +
                    "Host: connectivitycheck.gstatic.com\r\n" +
                    "Connection: close\r\n\r\n"
                out.write(request.toByteArray())
                out.flush()
                // Only the status line is read, e.g. "HTTP/1.1 204 No Content". contains matches
                // "204" anywhere in that line, and an empty stream gives an empty string and a
                // failure.
                val status = inp.bufferedReader().readLine().orEmpty()
                val ok = status.contains("204")
                ProbeResult(ok, since(t0), if (ok) "" else "réponse inattendue : $status")
            }
        } catch (e: Exception) {
            // For example, a timeout during the greeting yields "salutation SOCKS5
            // (SocketTimeoutException)".
            ProbeResult(false, since(t0), "$phase (${e.javaClass.simpleName})")
        }
    }

    /**
     * Teste une cible précise — TLS si la cible le demande, avec vérification
     * du nom d'hôte du certificat. Succès = code HTTP attendu reçu par le chemin.
     */
    suspend fun runTarget(port: Int, t: ProbeTarget, timeoutMs: Int): ProbeResult =
        withContext(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            var phase = "connexion au moteur local"
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("", port), timeoutMs)
                    socket.soTimeout = timeoutMs
                    val out = socket.getOutputStream()
                    val inp = DataInputStream(socket.getInputStream())

                    phase = "salutation SOCKS5"
                    out.write(byteArrayOf(0x05, 0x01, 0x00))
                    out.flush()
                    val greeting = ByteArray(2)
                    inp.readFully(greeting)
                    if (greeting[1] != 0x00.toByte()) {
                        return@withContext ProbeResult(false, since(t0), "${t.name} : SOCKS5 refusé")
                    }

                    phase = "ouverture vers ${t.name}"
                    val host = t.host.toByteArray()
                    // The port is split big-endian: 443 becomes (443 shr 8) = 1, followed by the
                    // low byte 187 (0xBB).
                    out.write(
                        byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) +
                            host + byteArrayOf(
                                (t.port shr 8).toByte(),
                                t.port.toByte(),
                            )
                    )
                    out.flush()
                    val reply = ByteArray(4)
                    inp.readFully(reply)
                    if (reply[1] != 0x00.toByte()) {
                        return@withContext ProbeResult(
                            false, since(t0), "${t.name} : le serveur refuse (code ${reply[1]})"
                        )
                    }
                    val skip = when (reply[3].toInt()) {
                        0x01 -> 6
                        0x04 -> 18
                        else -> inp.readUnsignedByte() + 2
                    }
                    inp.skipBytes(skip)

                    // TLS à travers le tunnel si la cible le demande
                    val channel: Socket = if (t.tls) {
                        phase = "TLS vers ${t.name}"
                        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                        // TLS is layered over the already-connected SOCKS socket. The final
                        // argument true means closing the SSL socket also closes the underlying
                        // socket.
                        val secured = factory.createSocket(socket, t.host, t.port, true) as SSLSocket
                        secured.soTimeout = timeoutMs
                        // The handshake is started explicitly so that certificate-chain failures
                        // surface in the TLS phase. The default hostname verifier then checks the
                        // session's certificate against t.host.
                        secured.startHandshake()
                        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                        if (!verifier.verify(t.host, secured.session)) {
                            return@withContext ProbeResult(
                                false, since(t0), "${t.name} : certificat invalide"
                            )
                        }
                        secured
                    } else {
                        socket
                    }

                    phase = "réponse de ${t.name}"
                    val request = "GET ${t.path} HTTP/1.1\r\n" +
                        "Host: ${t.host}\r\n" +
                        "Connection: close\r\n" +
                        "User-Agent: Kala\r\n\r\n"
                    // Writes go to channel rather than out, so the request is encrypted when TLS
                    // is used. For plain targets, channel is the original socket.
                    channel.getOutputStream().write(request.toByteArray())
                    channel.getOutputStream().flush()
                    val status = channel.getInputStream().bufferedReader().readLine().orEmpty()
                    val code = Regex("").find(status)?.groupValues?.get(1)?.toInt()
                    // Success requires the parsed code to equal t.expectStatus exactly. A null
                    // code never matches and is reported as "illisible".
                    if (code == t.expectStatus) {
                        ProbeResult(true, since(t0), "")
                    } else {
                        ProbeResult(
                            false, since(t0),
                            "${t.name} : réponse HTTP ${code ?: "illisible"} au lieu de ${t.expectStatus}"
                        )
                    }
                }
            } catch (e: Exception) {
                // Each error message is prefixed with the target name so that results from several
                // targets can be told apart.
                ProbeResult(false, since(t0), "${t.name} : $phase (${e.javaClass.simpleName})")
            }
        }

    /**
     * Récupère le CORPS d'une réponse HTTP (pas le code seul) via le tunnel,
     * ou null en cas d'échec ou de corps vide.
     */
    suspend fun httpBody(port: Int, host: String, path: String = "/", timeoutMs: Int = 8000): String? =
        withContext(Dispatchers.IO) {
            // runCatching with getOrNull turns any exception, timeouts included, into a null
            // result.
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("", port), timeoutMs)
                    socket.soTimeout = timeoutMs
                    val out = socket.getOutputStream()
                    val inp = DataInputStream(socket.getInputStream())
                    out.write(byteArrayOf(0x05, 0x01, 0x00))
                    out.flush()
                    // The greeting reply is read only to consume its two bytes; the chosen method
                    // is not checked here.
                    inp.readFully(ByteArray(2))
                    val hb = host.toByteArray()
                    out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hb.size.toByte()) + hb + byteArrayOf(0x00, 80))
                    out.flush()
                    val reply = ByteArray(4)
                    inp.readFully(reply)
                    // return@use null leaves the socket block with null when the proxy refuses the
                    // CONNECT.
                    if (reply[1] != 0x00.toByte()) return@use null
                    val skip = when (reply[3].toInt()) {
                        0x01 -> 6
                        0x04 -> 18
                        else -> inp.readUnsignedByte() + 2
                    }
                    inp.skipBytes(skip)
                    out.write(
                        ("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n")
                            .toByteArray()
                    )
                    out.flush()
                    // readText reads until the server closes the stream, which the Connection:
                    // close header requests. A server that keeps the connection open ends in a
                    // read timeout and a null result.
                    val all = inp.bufferedReader().readText()
                    // Everything after the first blank line is the body. With no blank line, the
                    // default "" makes the result null, as does a body that is only whitespace.
                    all.substringAfter("\r\n\r\n", "").trim().ifEmpty { null }
                }
            }.getOrNull()
        }

    /**
     * Elapsed milliseconds since t0, used as the duration in every ProbeResult.
     */
    private fun since(t0: Long): Long = System.currentTimeMillis() - t0
}
