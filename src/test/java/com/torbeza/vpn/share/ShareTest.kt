package com.torbeza.vpn.share

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.local.LinkParser
import com.torbeza.vpn.local.LocalConfig
import com.torbeza.vpn.service.TunnelSession
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import com.torbeza.vpn.stubs.ShadowUidTraffic
import com.torbeza.vpn.stubs.ShadowVpnBuilder
import java.io.DataInputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Hotspot sharing through the running service. Discovery runs on this machine's interfaces; where
 * none qualifies the relay takes a loopback endpoint through the service's own startShare, and
 * clients connect from 127.0.0.2 (inside that endpoint, never to another private address).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class ShareTest {
    private val app = ApplicationProvider.getApplicationContext<KalaApp>()
    private lateinit var controller: ServiceController<TunnelVpnService>
    private val loopback = ShareEndpoint("lo", InetAddress.getByName("127.0.0.1") as Inet4Address, 8)

    private fun await(ms: Long = 15_000, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        return ok()
    }

    @Before
    fun connect() {
        // nativeLibraryDir as installing the app fills it, with the names the engine resolves: a
        // public name for a server on this machine
        val lib = java.nio.file.Files.createTempDirectory("lib").toFile()
        File("stubs/xray/libxray.so").copyTo(File(lib, "libxray.so")).setExecutable(true)
        File(lib, "hosts").writeText("kala-share.org 127.0.0.1\n")
        app.applicationInfo.nativeLibraryDir = lib.absolutePath
        val d = LinkParser.parse("vless://0b5c1a7e-6a43-4d1f-9a53-1c3f2a7d9e10@127.0.0.1:443?security=none#L")!!
        TunnelSession.profile = LocalConfig("l", d.name, d.protocol, d.cfg).toProfile()
        controller = Robolectric.buildService(TunnelVpnService::class.java, Intent("com.torbeza.vpn.START")).create().startCommand(0, 1)
        assertTrue(await { TunnelVpnService.state.value == VpnState.CONNECTED })
        ShareRuntime.setEnabled(true)
    }

    @After
    fun stop() {
        controller.get().onStartCommand(Intent("com.torbeza.vpn.STOP"), 0, 2)
        await { TunnelVpnService.state.value == VpnState.DISCONNECTED }
        controller.destroy()
    }

    private fun client() = Socket().apply { bind(InetSocketAddress("127.0.0.2", 0)); soTimeout = 5_000 }
    private fun status() = ShareRuntime.status.value

    private fun http(request: String): String = client().use { s ->
        s.connect(InetSocketAddress("127.0.0.1", status().httpPort))
        s.getOutputStream().write(request.toByteArray())
        s.getInputStream().bufferedReader().readLine().orEmpty()
    }

    private fun basic(user: String, pass: String) = "Proxy-Authorization: Basic " +
        Base64.getEncoder().encodeToString("$user:$pass".toByteArray()) + "\r\n"

    @Test
    fun enablingSharingPublishesWhatDiscoveryFoundThenTheRelayAddress() {
        assertTrue(await { status().diagnostic.isNotBlank() })
        // this machine: lo, and eth0 on 192.0.2.2 (neither private nor a hotspot name)
        assertEquals("Point d'accès non identifié par Android : vérifiez la passerelle ou copiez le diagnostic", status().message)
        controller.get().startShare(loopback)
        assertTrue(status().ready)
        assertEquals("127.0.0.1", status().address)
    }

    @Test
    fun httpProxyAsksForCredentialsRefusesWrongOnesAndForwardsWithGoodOnes() {
        controller.get().startShare(loopback)
        val get = "GET http://kala-share.org/ HTTP/1.1\r\nHost: kala-share.org\r\n"
        assertTrue(http("$get\r\n").contains("407"))
        assertTrue(http(get + basic(app.settings.hotspotUser, "faux") + "\r\n").contains("407"))
        // good credentials reach the tunnel's engine; nothing listens on that name's port 80 here: 502
        assertTrue(http(get + basic(app.settings.hotspotUser, app.settings.hotspotPass) + "\r\n").contains("502"))
        // the relay's own rule (ShareProtocol.destination) refuses destinations on this machine
        assertTrue(http("GET http://127.0.0.1:8/ HTTP/1.1\r\n" + basic(app.settings.hotspotUser, app.settings.hotspotPass) + "\r\n").contains("400"))
    }

    @Test
    fun clientsFetchALocalServerThroughBothProxiesAndSharedTrafficIsCounted() {
        val web = com.sun.net.httpserver.HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 7); ex.responseBody.use { it.write("bonjour".toByteArray()) } }; start()
        }
        try {
            controller.get().startShare(loopback)
            val port = web.address.port
            val viaHttp = client().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", status().httpPort))
                s.getOutputStream().write(("GET http://kala-share.org:$port/ HTTP/1.1\r\nHost: kala-share.org\r\nConnection: close\r\n" +
                    basic(app.settings.hotspotUser, app.settings.hotspotPass) + "\r\n").toByteArray())
                s.getInputStream().readBytes().toString(Charsets.UTF_8)
            }
            assertTrue(viaHttp, viaHttp.startsWith("HTTP/1.1 200") && viaHttp.endsWith("bonjour"))
            val viaSocks = client().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", status().socksPort))
                val out = s.getOutputStream(); val input = DataInputStream(s.getInputStream())
                val user = app.settings.hotspotUser; val pass = app.settings.hotspotPass
                out.write(byteArrayOf(5, 1, 2)); input.readFully(ByteArray(2))
                out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray())
                input.readFully(ByteArray(2))
                val name = "kala-share.org".toByteArray()
                out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
                val reply = ByteArray(10).also { input.readFully(it) }
                assertEquals(0, reply[1].toInt())
                out.write("GET / HTTP/1.1\r\nHost: kala-share.org\r\nConnection: close\r\n\r\n".toByteArray())
                input.readBytes().toString(Charsets.UTF_8)
            }
            assertTrue(viaSocks, viaSocks.endsWith("bonjour"))
            assertTrue(controller.get().shareDown.get() > 0 && controller.get().shareUp.get() > 0)
        } finally { web.stop(0) }
    }

    @Test
    fun socksChecksCredentialsAndAnUnapprovedPeerWaitsUntilApproved() {
        controller.get().startShare(loopback)
        fun socks(methods: ByteArray, auth: Pair<String, String>? = null): Pair<ByteArray, Int?> = client().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", status().socksPort))
            val out = s.getOutputStream(); val input = DataInputStream(s.getInputStream())
            out.write(byteArrayOf(5, methods.size.toByte()) + methods)
            val choice = ByteArray(2).also { input.readFully(it) }
            val result = auth?.let { (u, p) ->
                out.write(byteArrayOf(1, u.length.toByte()) + u.toByteArray() + byteArrayOf(p.length.toByte()) + p.toByteArray())
                ByteArray(2).also { input.readFully(it) }[1].toInt()
            }
            choice to result
        }
        assertEquals(1, socks(byteArrayOf(2), app.settings.hotspotUser to "faux").second)
        assertEquals(0, socks(byteArrayOf(2), app.settings.hotspotUser to app.settings.hotspotPass).second)
        assertEquals(0xff.toByte(), socks(byteArrayOf(0)).first[1])
        assertTrue(await { status().pending.contains("127.0.0.2") })
        assertTrue(TunnelVpnService.approveSharePeer("127.0.0.2"))
        assertEquals(0.toByte(), socks(byteArrayOf(0)).first[1])
    }

    @Test
    fun stoppingTheTunnelStopsTheRelay() {
        controller.get().startShare(loopback)
        val port = status().httpPort
        controller.get().onStartCommand(Intent("com.torbeza.vpn.STOP"), 0, 2)
        assertTrue(await { TunnelVpnService.state.value == VpnState.DISCONNECTED })
        assertFalse(runCatching { client().use { it.connect(InetSocketAddress("127.0.0.1", port)) } }.isSuccess)
        assertEquals("VPN non connecté", status().message)
        assertFalse(ShareRuntime.requested.value)
    }
}
