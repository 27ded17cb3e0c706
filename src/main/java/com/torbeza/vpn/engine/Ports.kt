package com.torbeza.vpn.engine

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import kotlinx.coroutines.delay

/** Utilitaires de ports locaux. */
object Ports {
    fun isListening(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300); true }
    } catch (e: Exception) { false }

    /** Retourne `preferred` libre, ou un port assigné par le système en secours. */
    fun pickFree(preferred: Int): Int = try {
        ServerSocket().use {
            it.bind(InetSocketAddress("127.0.0.1", preferred))
            // The socket closes on return, so the port was free only at that moment and another
            // program may take it before it is used.
            preferred
        }
    } catch (_: Exception) {
        // Port 0 lets the system assign an ephemeral loopback port, with a backlog of 1.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }

    /** Attend la libération d'un port local, sinon erreur. */
    suspend fun awaitFree(port: Int, timeoutMs: Long = 3_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (isListening(port)) {
            if (System.currentTimeMillis() >= deadline) error("Le port local $port est occupé par un autre programme")
            delay(100)
        }
    }

    /** Attend qu'un port local se mette à écouter tant que le processus est vivant, sinon erreur. */
    suspend fun awaitOpen(port: Int, timeoutMs: Long = 10_000, alive: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Liveness is checked before each attempt, so a dead process fails at once instead of
            // waiting out the full timeout.
            if (!alive()) error("Le processus s'est arrêté prématurément")
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300); return }
            } catch (_: Exception) {
                // pas encore prêt
            }
            delay(200)
        }
        error("Délai dépassé : rien n'écoute sur 127.0.0.1:$port")
    }
}
