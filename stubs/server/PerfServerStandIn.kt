/*
 * Stand-in for the public speed-test servers, which can't be reached here: a JDK HTTP server on
 * this machine answering what perf/SpeedTest and perf/PerfTest ask: GET /generate_204 (ping),
 * GET /__down?bytes=N (N bytes), POST /__up (reads the body). start() points the kala.perf.base
 * setting at it.
 */
package com.torbeza.vpn.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class PerfServerStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): PerfServerStandIn {
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.createContext("/generate_204") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        server.createContext("/__down") { ex ->
            val bytes = ex.requestURI.query.orEmpty().substringAfter("bytes=").toLongOrNull() ?: 0L
            ex.sendResponseHeaders(200, bytes)
            val chunk = ByteArray(65536)
            runCatching {
                ex.responseBody.use { out -> var left = bytes; while (left > 0) { val n = minOf(left, chunk.size.toLong()).toInt(); out.write(chunk, 0, n); left -= n } }
            }
            ex.close()
        }
        server.createContext("/__up") { ex ->
            runCatching { ex.requestBody.use { it.copyTo(java.io.OutputStream.nullOutputStream()) } }
            ex.sendResponseHeaders(200, -1); ex.close()
        }
        server.start()
        System.setProperty("kala.perf.base", "http://127.0.0.1:${server.address.port}")
        return this
    }

    fun stop() { server.stop(0); System.clearProperty("kala.perf.base") }
}
