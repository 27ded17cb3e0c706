/*
 * Builds a SocketFactory whose sockets open TCP, wrap it in TLS with the chosen SNI when the
 * transport is "tls", and then send either the payload or a WebSocket upgrade, reading the reply
 * head before the stream is handed on. Every stream, timeout and address call is forwarded to the
 * inner socket that connect stores, so connect must run before any of them.
 */
package com.torbeza.vpn.engine

import com.torbeza.vpn.model.Profile
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.cert.X509Certificate
import javax.net.SocketFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * The way to the SSH server when it is not a plain TCP connection: TLS with an SNI ("tls"), a
 * WebSocket upgrade ("ws"), and an HTTP payload sent first ([crlf] and [host] expanded), whose
 * answer headers are read before SSH starts.
 */
object SshTransport {
    /**
     * A non-blank payload alone makes the transport needed, even when transport names neither tls
     * nor ws.
     */
    fun needed(profile: Profile): Boolean =
        profile.transport == "tls" || profile.transport == "ws" || profile.payload.isNotBlank()

    fun factory(profile: Profile): SocketFactory = object : SocketFactory() {
        override fun createSocket(): Socket = TransportSocket(profile)
        override fun createSocket(host: String, port: Int): Socket =
            TransportSocket(profile).apply { connect(InetSocketAddress(host, port)) }
        // The local address and port are dropped; the socket binds wherever the system chooses.
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int): Socket =
            TransportSocket(profile).apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            createSocket(address, port)
    }

    /** SSH authenticates the server by its own host key, so the TLS layer only carries the SNI. */
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    private class TransportSocket(private val profile: Profile) : Socket() {
        private var inner: Socket? = null

        /**
         * Only this overload is overridden; in java.net, Socket.connect(endpoint) calls
         * connect(endpoint, 0), so the factory's sockets connect with no timeout.
         */
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val address = endpoint as InetSocketAddress
            val raw = Socket().apply { connect(address, timeout) }
            // hostString gives the given name or literal without a reverse lookup; it also serves
            // as the default Host value below.
            val host = profile.sni.ifBlank { address.hostString }
            val s = if (profile.transport == "tls") {
                val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
                (ctx.socketFactory.createSocket(raw, host, address.port, true) as SSLSocket).apply {
                    // Setting serverNames explicitly sends the SNI even when host is an IP literal
                    // or differs from the connected address.
                    sslParameters = sslParameters.apply { serverNames = listOf(SNIHostName(host)) }
                    // The handshake finishes before any payload is written, so the request travels
                    // inside TLS.
                    startHandshake()
                }
            } else raw
            // Stored before the request is sent, so close() can release the socket even if the
            // request or the header read throws.
            inner = s
            // A payload wins over ws; for example "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]"
            // becomes a request carrying hostHeader, or else host.
            val request = when {
                profile.payload.isNotBlank() ->
                    profile.payload.replace("[crlf]", "\r\n").replace("[host]", profile.hostHeader.ifBlank { host })
                profile.transport == "ws" ->
                    "GET ${profile.path.ifBlank { "/" }} HTTP/1.1\r\nHost: ${profile.hostHeader.ifBlank { host }}\r\n" +
                        "Upgrade: websocket\r\nConnection: Upgrade\r\n\r\n"
                else -> return
            }
            s.getOutputStream().apply { write(request.toByteArray()); flush() }
            // The status line is not checked; any reply head is consumed so the next byte read is
            // the server's own data.
            skipHeaders(s.getInputStream())
        }

        /** Reads one HTTP answer head, up to its empty line. */
        private fun skipHeaders(input: InputStream) {
            var last = 0
            var run = 0
            // Reading one byte at a time takes nothing past the empty line, so no tunnel data is
            // lost; "\r\n\r\n" raises run to 1, 2, 3, 4.
            while (run < 4) {
                val b = input.read()
                if (b < 0) throw java.io.IOException("Transport SSH fermé avant la réponse")
                run = if ((b == '\r'.code && run % 2 == 0) || (b == '\n'.code && last == '\r'.code)) run + 1 else 0
                last = b
            }
        }

        /**
         * Before connect, stream and option calls throw SocketException.
         */
        private fun socket() = inner ?: throw java.net.SocketException("Socket is not connected")
        override fun getInputStream(): InputStream = socket().getInputStream()
        override fun getOutputStream(): OutputStream = socket().getOutputStream()
        /**
         * Before connect, isClosed is false, the port is 0, the local port is -1 and close does
         * nothing.
         */
        override fun isConnected(): Boolean = inner?.isConnected == true
        override fun isClosed(): Boolean = inner?.isClosed ?: false
        override fun close() { inner?.close() }
        override fun setSoTimeout(timeout: Int) { socket().soTimeout = timeout }
        override fun getSoTimeout(): Int = socket().soTimeout
        override fun setTcpNoDelay(on: Boolean) { socket().tcpNoDelay = on }
        override fun setKeepAlive(on: Boolean) { socket().keepAlive = on }
        override fun getInetAddress(): InetAddress? = inner?.inetAddress
        override fun getPort(): Int = inner?.port ?: 0
        override fun getLocalPort(): Int = inner?.localPort ?: -1
    }
}
