package com.torbeza.vpn.engine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Sondage de latence réseau : TCP connect direct vers un hôte:port. */
object DirectProbe {
    /** Délai (ms) du connect TCP, ou -1 si échec/timeout. */
    suspend fun connectMs(host: String, port: Int, timeoutMs: Int = 3000): Long =
        withContext(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                System.currentTimeMillis() - t0
            } catch (e: Exception) { -1L }
        }
}
