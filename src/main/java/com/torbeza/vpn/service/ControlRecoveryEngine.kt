/*
 * Starts a native libxray.so child process, configured from a profile, that listens on a freshly
 * picked loopback port, and returns that port once it accepts connections. A single lock guards
 * both the process handle and the closed flag, so close() can run while start() is still in
 * progress. Once close() has run, the engine stays closed and any later start() fails its check.
 */
package com.torbeza.vpn.service

import android.content.Context
import com.torbeza.vpn.engine.Ports
import com.torbeza.vpn.model.Profile
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one disposable native Xray process on a free loopback port for control-plane recovery.
 */
class ControlRecoveryEngine(private val ctx: Context) {

    private val lock = Any()
    private var process: Process? = null
    private var closed = false

    suspend fun start(profile: Profile, address: String, useMux: Boolean): Int =
        withContext(Dispatchers.IO) {
            // Binding port 0 lets the OS choose a free port, and the socket is closed at once so
            // that only the number is kept.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            val bin = File(ctx.applicationInfo.nativeLibraryDir, "libxray.so")
            check(bin.exists())
            val cfg = File.createTempFile("kala-control-", ".json", ctx.cacheDir)
            try {
                cfg.writeText(
                    ControlRecoveryConfig.build(
                        profile,
                        port,
                        address,
                        listOf(
                            "https://api.vpn-service.example",
                            "https://manager.vpn-service.example/heartbeat"
                        ),
                        true,
                        useMux
                    )
                )
                Ports.awaitFree(port)
                synchronized(lock) {
                    // Checking again under the lock keeps a process from being launched after
                    // close() has already run.
                    check(!closed)
                    val proc = ProcessBuilder(bin.absolutePath, "run", "-c", cfg.absolutePath)
                        .directory(ctx.filesDir)
                        .redirectErrorStream(true)
                    // These variables point the child at the system CA certificate directory and
                    // tune the Go runtime's garbage collection, memory limit and thread count.
                    proc.environment().apply {
                        put("SSL_CERT_DIR", "/system/etc/security/cacerts")
                        put("GOGC", "50")
                        put("GOMEMLIMIT", "48MiB")
                        put("GOMAXPROCS", "2")
                    }
                    process = proc.start()
                    val child = checkNotNull(process)
                    // The rescue process must never block on a diagnostic pipe.
                    thread(name = "kala-control-drain", isDaemon = true) {
                        runCatching { child.inputStream.use { input ->
                            val buf = ByteArray(4096)
                            while (input.read(buf) >= 0) Unit
                        } }
                    }
                }
                Ports.awaitOpen(port) { synchronized(lock) { !closed && process?.isAlive == true } }
                // Waiting can end because the process died or because close() was called, so
                // liveness is checked again before the port is returned.
                check(synchronized(lock) { !closed && process?.isAlive == true })
                port
            } catch (e: Throwable) {
                // Any failure tears down the child and leaves the engine closed for good, so it
                // cannot be started again.
                close()
                throw e
            } finally {
                // The temporary config file is removed whether start succeeds or fails.
                cfg.delete()
            }
        }

    /**
     * Calling this twice is harmless, because the second call finds no process and only sets the
     * flag again.
     */
    fun close() {
        synchronized(lock) {
            closed = true
            process?.let { runCatching { it.destroyForcibly() } }
            process = null
        }
    }
}
