/*
 * Runs an HTTP proxy and a SOCKS5 proxy on the share endpoint's address and forwards every
 * admitted client through a SOCKS5 CONNECT to an engine listening on loopback at enginePort.
 * Listener threads filter each accepted socket by endpoint membership and by per-peer and total
 * slot limits. They then hand it to a worker pool, where a 12-second handshake deadline applies
 * until the client authenticates. Peers that fail authentication are queued as pending, and
 * approve() lets later connections from that address skip credentials. One lock guards the peer
 * sets, slot counts and tracked sockets, and every copied chunk passes account() under that lock,
 * so close() or allowed() turning false stops traffic at the next chunk.
 */
package com.torbeza.vpn.share

import com.torbeza.vpn.settings.AppSettings
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * account gets the direction (true for client-to-engine bytes) and a chunk size, and a false
 * result aborts that transfer; allowed is re-evaluated on every validity check.
 */
class HotspotRelay(
    val endpoint: ShareEndpoint,
    val enginePort: Int,
    val token: Long,
    private val user: String,
    private val pass: String,
    private val allowed: () -> Boolean,
    private val account: (Boolean, Int) -> Boolean,
    httpPreferred: Int = 8080,
    socksPreferred: Int = AppSettings.HOTSPOT_SOCKS_PORT,
    private val trusted: Boolean = false
) : Closeable {
    private val running = AtomicBoolean(true)
    private val lock = Any()
    /**
     * Maps a peer address to the nanoTime of its latest request; re-asking refreshes the time but
     * keeps the entry's original position in the map.
     */
    private val pending = linkedMapOf<String, Long>()
    private val approved = linkedSetOf<String>()
    private val sockets = mutableSetOf<Socket>()
    /**
     * Live connection counts per peer address; an entry is removed when its count reaches zero, so
     * only peers with open connections appear.
     */
    private val peerSlots = linkedMapOf<String, Int>()
    /**
     * Caps concurrent client connections across all peers; snapshot derives the active count from
     * the permits still available.
     */
    private val slots = Semaphore(MAX_CONNECTIONS)
    private val capacityRejected = AtomicLong()
    private val accepted = AtomicLong()
    private val authRequired = AtomicLong()
    private val upstreamOpened = AtomicLong()
    private val upstreamFailed = AtomicLong()
    private val protocolRejected = AtomicLong()
    private val sent = AtomicLong()
    private val received = AtomicLong()
    /**
     * Sized at twice MAX_CONNECTIONS because a tunnelled connection uses two threads: its handler
     * and the downstream copy that duplex submits.
     */
    private val workers = Executors.newFixedThreadPool(MAX_CONNECTIONS * 2) { task ->
        Thread(task, "kala-share-io").apply { isDaemon = true }
    }
    private val http = bind(httpPreferred, false)
    /**
     * If the SOCKS bind fails, the already bound HTTP listener and the pool are released before
     * the exception propagates, so a failed constructor leaves nothing open.
     */
    private val socks = try {
        bind(socksPreferred, true)
    } catch (t: Exception) {
        http.close(); workers.shutdownNow(); throw t
    }

    val httpPort: Int get() = http.localPort
    val socksPort: Int get() = socks.localPort
    fun alive(): Boolean = running.get() && !http.isClosed && !socks.isClosed
    private val valid: Boolean get() = running.get() && allowed()

    /**
     * Binds with a backlog of 32. After a BindException it retries on port 0 only when fallback is
     * set and a fixed port was asked for. Only the SOCKS listener passes fallback, so a busy HTTP
     * port fails construction, while a busy SOCKS port yields an ephemeral port that socksPort
     * then reports.
     */
    private fun bind(preferred: Int, fallback: Boolean): ServerSocket = try {
        ServerSocket().apply {
            try { bind(InetSocketAddress(endpoint.address, preferred), 32) } catch (t: Exception) { close(); throw t }
        }
    } catch (e: BindException) {
        if (preferred == 0 || !fallback) throw e
        ServerSocket().apply { try { bind(InetSocketAddress(endpoint.address, 0), 32) } catch (t: Exception) { close(); throw t } }
    }

    fun start() {
        listOf(http to true, socks to false).forEach { (socket, web) ->
            Thread({ accept(socket, web) }, "kala-share-listener").apply { isDaemon = true }.start()
        }
    }

    /**
     * Checking valid under the same lock that close() holds means a socket created while close()
     * runs is closed here rather than added after close() has cleared the set.
     */
    private fun track(s: Socket): Boolean = synchronized(lock) {
        if (!valid) { runCatching { s.close() }; return false }
        sockets += s; true
    }

    private fun forget(s: Socket) {
        runCatching { s.close() }
        synchronized(lock) { sockets -= s }
    }

    /**
     * The per-peer limit is tested before tryAcquire, so a peer that already holds 32 connections
     * consumes no global permit. With 48 permits, one peer can take at most 32, which leaves 16
     * for the others.
     */
    private fun reserve(peer: String): Boolean = synchronized(lock) {
        if (!valid) return false
        val used = peerSlots[peer] ?: 0
        if (used >= MAX_PER_PEER || !slots.tryAcquire()) { capacityRejected.incrementAndGet(); return false }
        peerSlots[peer] = used + 1
        true
    }

    /**
     * Must pair with a successful reserve, because it always returns a permit; a missing entry
     * counts as 1 and is therefore removed.
     */
    private fun release(peer: String) = synchronized(lock) {
        val next = (peerSlots[peer] ?: 1) - 1
        if (next <= 0) peerSlots.remove(peer) else peerSlots[peer] = next
        slots.release()
    }

    /**
     * reserve comes before track, and a failed track gives the slot back. After both succeed,
     * every path frees the socket and the slot exactly once, either in the worker's finally block
     * or when execute is rejected.
     */
    private fun accept(listener: ServerSocket, web: Boolean) {
        while (running.get()) {
            try {
                val s = listener.accept()
                // All connections from one address share that address's slot count and approval.
                val peer = s.inetAddress.hostAddress.orEmpty()
                if (
                    !valid ||
                    !endpoint.contains(s.inetAddress) ||
                    !reserve(peer)
                ) { s.close(); continue }
                if (!track(s)) { release(peer); continue }
                accepted.incrementAndGet()
                try {
                    workers.execute {
                        try {
                            s.soTimeout = 8_000; s.tcpNoDelay = true
                            val handshake = HandshakeInput(BufferedInputStream(s.getInputStream()))
                            val input = DataInputStream(handshake)
                            // Handler exceptions are swallowed on purpose; closing the socket in
                            // forget is the only reply a client gets on a protocol error.
                            if (web) http(s, input, peer, handshake) else socks(s, input, peer, handshake)
                        } catch (e: Exception) {
                        } finally { forget(s); release(peer) }
                    }
                } catch (e: Exception) { forget(s); release(peer) }
            } catch (e: Exception) {
                // Any accept failure while running closes the whole relay, including the other
                // listener. Once running is false, both loops end.
                if (running.get()) close()
            }
        }
    }

    // Drops authorization requests older than a minute.
    private fun prune() {
        val now = System.nanoTime()
        // Called first in each locked method that reads pending, so stale entries never reach
        // approve or snapshot.
        pending.entries.removeAll { now - it.value > TimeUnit.MINUTES.toNanos(1) }
    }

    private fun ask(peer: String) = synchronized(lock) {
        prune()
        authRequired.incrementAndGet()
        // authRequired counts every refusal, even one that is not queued. A new peer is queued
        // only while fewer than eight are pending; a peer already pending just gets a fresh
        // timestamp.
        if (valid && peer !in approved && (pending.size < MAX_PENDING || peer in pending)) pending[peer] = System.nanoTime()
    }

    private fun isApproved(peer: String): Boolean = synchronized(lock) { valid && peer in approved }

    /**
     * Only a peer that asked within the last minute can be approved. Approvals are capped at eight
     * and are cleared only by close().
     */
    fun approve(peer: String): Boolean = synchronized(lock) {
        prune()
        if (!valid || peer !in pending || approved.size >= MAX_APPROVED) return false
        pending.remove(peer)
        approved += peer; true
    }

    /**
     * Reads all counters and sets under the lock for a consistent view; for example, 45 available
     * permits gives active = 3.
     */
    fun snapshot() = synchronized(lock) {
        prune()
        val counters = ShareCounters(accepted.get(), authRequired.get(), upstreamOpened.get(), upstreamFailed.get(), protocolRejected.get(), sent.get(), received.get(), capacityRejected.get())
        ShareStatus(
            message = counters.message(), token = token, address = endpoint.address.hostAddress.orEmpty(), httpPort = httpPort,
            socksPort = socksPort, active = MAX_CONNECTIONS - slots.availablePermits(),
            pending = pending.keys.toList(), approved = approved.toList(), trusted = trusted,
            counters = counters,
            endpointKey = ShareRuntime.endpointKey(endpoint)
        )
    }

    private fun ensure() = check(valid)

    /**
     * Performs a SOCKS5 greeting offering only no-auth, requires the engine to select it, then
     * sends CONNECT for the target. The socket is tracked, so close() can interrupt it. A
     * 40-second timeout covers the handshake and a 120-second one the tunnel. The second ensure()
     * catches a relay closed during the connect.
     */
    private fun upstream(target: ShareProtocol.Destination): Socket {
        ensure()
        val s = Socket()
        check(track(s))
        try {
            s.connect(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), enginePort), 5_000)
            s.soTimeout = 40_000; s.tcpNoDelay = true
            val output = DataOutputStream(s.getOutputStream()); val input = DataInputStream(s.getInputStream())
            output.write(byteArrayOf(5, 1, 0)); output.flush()
            // A failed require is counted in upstreamFailed, and the socket is forgotten before
            // rethrowing.
            require(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0)
            ShareProtocol.writeConnect(output, target); ShareProtocol.skipSocksReply(input)
            ensure(); s.soTimeout = 120_000
            upstreamOpened.incrementAndGet()
            return s
        } catch (e: Exception) { upstreamFailed.incrementAndGet(); forget(s); throw e }
    }

    /**
     * extra must carry its own trailing CRLF, because it is inserted directly before
     * Content-Length.
     */
    private fun status(s: Socket, code: String, extra: String = "") {
        s.getOutputStream().write("HTTP/1.1 $code\r\n${extra}Content-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        s.getOutputStream().flush()
    }

    private fun http(s: Socket, input: DataInputStream, peer: String, handshake: HandshakeInput) {
        val request = try { ShareProtocol.parseHttp(input) } catch (e: Exception) { protocolRejected.incrementAndGet(); status(s, "400 Bad Request"); return }
        // The trusted flag skips both the approval and credential checks. Otherwise a 407 ends
        // this connection, and the client must reconnect after approval or with credentials.
        if (!trusted && !isApproved(peer) && !ShareProtocol.basic(request.credentials, user, pass)) {
            ask(peer)
            status(s, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"KalaVPN Share\"\r\n")
            return
        }
        // The deadline is lifted before the upstream connect, so a slow engine cannot trip it.
        handshake.finish()
        val remote = try { upstream(request.target) } catch (e: Exception) { status(s, "502 Bad Gateway"); return }
        try {
            // Replaces the 8-second handshake timeout for the lifetime of the forwarded request.
            s.soTimeout = 120_000
            if (request.connect) {
                ensure()
                s.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.US_ASCII));
                s.getOutputStream().flush(); duplex(s, input, remote)
            } else {
                remote.getOutputStream().also {
                    // The parsed header bytes are forwarded and accounted like any upstream data,
                    // and then exactly bodyBytes follow from the client.
                    write(it, request.header, request.header.size, true)
                    copy(input, it, true, request.bodyBytes)
                    it.flush()
                }
                // The response is streamed until the engine closes the stream; its length is not
                // parsed here.
                copy(remote.getInputStream(), s.getOutputStream(), false)
            }
        } finally { forget(remote) }
    }

    private fun socks(s: Socket, input: DataInputStream, peer: String, handshake: HandshakeInput) {
        val output = DataOutputStream(s.getOutputStream()); require(input.readUnsignedByte() == 5)
        // The method count must be 1 to 32, so a count of 0 or above 32 ends the connection before
        // any bytes are read.
        val methods = ByteArray(input.readUnsignedByte()).also { require(it.size in 1..32); input.readFully(it) }
        // An approved peer skips credentials only if it offers method 0. Offering only method 2
        // still leads into the password exchange.
        if (isApproved(peer) && 0 in methods) { output.write(byteArrayOf(5, 0)); output.flush() }
        else if (2 !in methods) {
            // Without method 2 and without approved no-auth, the peer receives 0xFF (no acceptable
            // method) and is queued for approval.
            ask(peer); output.write(byteArrayOf(5, 0xff.toByte())); output.flush()
            return
        } else {
            output.write(byteArrayOf(5, 2)); output.flush()
            require(input.readUnsignedByte() == 1)
            // An empty username or password fails the require and closes the connection without a
            // status reply.
            val userLength = input.readUnsignedByte().also { require(it > 0) }
            val actualUser = ByteArray(userLength).also { input.readFully(it) }.toString(Charsets.UTF_8)
            val passLength = input.readUnsignedByte().also { require(it > 0) }
            val actualPass = ByteArray(passLength).also { input.readFully(it) }.toString(Charsets.UTF_8)
            val ok = ShareProtocol.equalSecret(actualUser, user) && ShareProtocol.equalSecret(actualPass, pass)
            // Username/password subnegotiation reply: version 1, status 0 on success and 1
            // otherwise.
            output.write(byteArrayOf(1, (if (ok) 0 else 1).toByte())); output.flush()
            if (!ok) { ask(peer); return }
        }
        require(input.readUnsignedByte() == 5)
        val command = input.readUnsignedByte(); require(input.readUnsignedByte() == 0)
        // Only CONNECT is served; any other command gets reply code 7 and the connection ends.
        if (command != 1) { protocolRejected.incrementAndGet(); socksReply(output, 7); return }
        val target = try {
            // The address type byte is passed to readHost, which reads the matching host form
            // before the port.
            ShareProtocol.destination(ShareProtocol.readHost(input, input.readUnsignedByte()), input.readUnsignedShort())
        } catch (e: Exception) { protocolRejected.incrementAndGet(); socksReply(output, 2); return }
        handshake.finish()
        val remote = try { upstream(target) } catch (e: Exception) { socksReply(output, 5); return }
        // Success is reported only after the engine tunnel is open and the relay is still valid.
        try { ensure(); socksReply(output, 0); s.soTimeout = 120_000; duplex(s, input, remote) }
        finally { forget(remote) }
    }

    private fun socksReply(output: DataOutputStream, code: Int) {
        // Every reply reports a zero IPv4 bound address and port.
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)); output.flush()
    }

    /**
     * Validity and the account decision are serialized with close() under the lock, but the write
     * itself runs outside it, so a slow socket never blocks other connections. Counters grow only
     * after the write returns.
     */
    private fun write(out: OutputStream, data: ByteArray, n: Int, up: Boolean) {
        synchronized(lock) {
            ensure()
            check(account(up, n))
        }
        out.write(data, 0, n)
        if (up) sent.addAndGet(n.toLong()) else received.addAndGet(n.toLong())
    }

    // Fails reads once the handshake deadline has passed, until finish() lifts it.
    private class HandshakeInput(input: InputStream) : FilterInputStream(input) {
        /**
         * Starts when the worker wraps the stream, so authentication must finish within 12
         * seconds, in addition to the 8-second limit on each read.
         */
        private var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
        fun finish() { deadline = Long.MAX_VALUE }
        private fun checkTime() {
            // Checked before and after each read, so a read that returns after the deadline also
            // fails. The subtraction form keeps working if nanoTime wraps.
            if (deadline != Long.MAX_VALUE) check(System.nanoTime() - deadline < 0)
        }
        override fun read(): Int { checkTime(); return super.read().also { checkTime() } }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            checkTime(); return super.read(buffer, offset, length).also { checkTime() }
        }
    }

    // Copies until end of stream, or exactly `declared` bytes when a length is given.
    private fun copy(input: InputStream, out: OutputStream, up: Boolean, declared: Long? = null) {
        val buffer = ByteArray(16 * 1024)
        var remaining = declared
        // A declared length of 0 skips the loop and only flushes.
        while (declared == null || (remaining ?: 0L) > 0L) {
            ensure()
            // Example: declared 40000 reads 16384, 16384, then 7232 bytes.
            val wanted = remaining?.coerceAtMost(buffer.size.toLong())?.toInt() ?: buffer.size
            val n = input.read(buffer, 0, wanted)
            // Reaching end of stream before the declared count fails the require; without a
            // declared length it ends the copy normally.
            if (n < 0) { require(declared == null || remaining == 0L); break }
            if (n == 0) continue
            write(out, buffer, n, up)
            if (declared != null) remaining = (remaining ?: 0L) - n
        }
        out.flush()
    }

    /**
     * Upstream bytes are copied on this thread and downstream bytes on a pool thread. When the
     * client stops sending, the engine side is half-closed and this thread waits for the response
     * to drain. A downstream error closes both sockets, which unblocks this thread's read.
     */
    private fun duplex(client: Socket, input: InputStream, upstream: Socket) {
        val down = workers.submit {
            try { copy(upstream.getInputStream(), client.getOutputStream(), false); runCatching { client.shutdownOutput() } }
            catch (e: Exception) { runCatching { client.close() }; runCatching { upstream.close() } }
        }
        try { copy(input, upstream.getOutputStream(), true); runCatching { upstream.shutdownOutput() }; down.get() }
        finally { runCatching { client.close() }; runCatching { upstream.close() }; down.cancel(true) }
    }

    /**
     * The compareAndSet makes close() run once. Closing the listeners ends the accept loops,
     * closing tracked sockets unblocks workers, and approvals and pending requests are lost.
     * shutdownNow interrupts the pool outside the lock.
     */
    override fun close() {
        synchronized(lock) {
            if (!running.compareAndSet(true, false)) return
            runCatching { http.close() }; runCatching { socks.close() }
            sockets.forEach { runCatching { it.close() } }; sockets.clear(); pending.clear(); approved.clear()
        }
        workers.shutdownNow()
    }

    companion object {
        const val MAX_CONNECTIONS = 48
        const val MAX_PER_PEER = 32
        private const val MAX_PENDING = 8
        private const val MAX_APPROVED = 8
    }
}
