package com.torbeza.vpn.service

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.local.LinkParser
import com.torbeza.vpn.local.LocalConfig
import com.torbeza.vpn.net.Http
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import com.torbeza.vpn.stubs.ShadowUidTraffic
import com.torbeza.vpn.stubs.ShadowVpnBuilder
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class TunnelVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<KalaApp>()
    private var controller: ServiceController<TunnelVpnService>? = null

    @Before
    fun installXrayStandIn() {
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
    }

    @After
    fun stop() {
        controller?.let { c -> c.get().onStartCommand(Intent("com.torbeza.vpn.STOP"), 0, 2); await { !TunnelVpnService.state.value.let { it == VpnState.CONNECTED } }; c.destroy() }
    }

    private fun await(ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50)
        }
    }

    /** As AppViewModel.connectLocal does: the session's profile, then the service's start. */
    private fun startWith(link: String) {
        val draft = LinkParser.parse(link)!!
        TunnelSession.profile = LocalConfig("local-1", draft.name, draft.protocol, draft.cfg).toProfile()
        app.auth.vpnOwner = "local"
        controller = Robolectric.buildService(TunnelVpnService::class.java, Intent("com.torbeza.vpn.START")).create().startCommand(0, 1)
    }

    @Test
    fun localVlessConnectsAndCarriesHttpThroughTheTunnel() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 5); ex.responseBody.use { it.write("hello".toByteArray()) } }
            start()
        }
        try {
            startWith("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Local")
            await { TunnelVpnService.state.value != VpnState.CONNECTING && TunnelVpnService.state.value != VpnState.DISCONNECTED }
            assertEquals(EventLog.text(), VpnState.CONNECTED, TunnelVpnService.state.value)
            assertNotNull(TunnelVpnService.connectedAt.value)
            assertEquals("local", TunnelVpnService.connectedOwner.value)
            val body = Http.open("http://127.0.0.1:${server.address.port}/").inputStream.use { String(it.readBytes()) }
            assertEquals("hello", body)
            await { TunnelVpnService.traffic.value.downBytes > 0 }
            assertTrue(TunnelVpnService.traffic.value.toString(), TunnelVpnService.traffic.value.downBytes > 0)
        } finally { server.stop(0) }
    }

    @Test
    fun reloadRestartsTheEngine() {
        startWith("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Local")
        await { TunnelVpnService.state.value == VpnState.CONNECTED }
        TunnelVpnService.reload(app)
        controller!!.get().onStartCommand(Intent("com.torbeza.vpn.RELOAD"), 0, 2)
        await { "Redémarrage automatique du VPN" in EventLog.text() }
        assertTrue(EventLog.text(), "Redémarrage automatique du VPN : réglages modifiés" in EventLog.text())
        await { TunnelVpnService.state.value == VpnState.CONNECTED }
        assertEquals(VpnState.CONNECTED, TunnelVpnService.state.value)
    }

    @Test
    fun unresolvableServerEndsInError() {
        startWith("vless://11111111-2222-3333-4444-555555555555@no-such-host.invalid:443?security=none#Nowhere")
        await { TunnelVpnService.state.value == VpnState.ERROR }
        assertEquals(VpnState.ERROR, TunnelVpnService.state.value)
        assertNotNull(TunnelVpnService.lastError.value)
    }

    @Test
    fun killSwitchHoldsWhenTheEngineDies() {
        app.settings.killSwitch = true
        app.settings.autoReconnect = false
        startWith("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Local")
        await { TunnelVpnService.state.value == VpnState.CONNECTED }
        ProcessBuilder("pkill", "-f", "stubs/xray/libxray.so").start().waitFor()
        await { TunnelVpnService.state.value == VpnState.ERROR }
        assertTrue(EventLog.text(), TunnelVpnService.killActive.value)
        controller!!.get().onStartCommand(Intent("com.torbeza.vpn.STOP"), 0, 3)
        await { TunnelVpnService.state.value == VpnState.DISCONNECTED }
        assertFalse(TunnelVpnService.killActive.value)
    }

    @Test
    fun stopReachesDisconnected() {
        startWith("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Local")
        await { TunnelVpnService.state.value == VpnState.CONNECTED }
        controller!!.get().onStartCommand(Intent("com.torbeza.vpn.STOP"), 0, 2)
        await { TunnelVpnService.state.value == VpnState.DISCONNECTED }
        assertEquals(VpnState.DISCONNECTED, TunnelVpnService.state.value)
        controller!!.destroy(); controller = null
        assertFalse(TunnelVpnService.serviceRunning.value)
    }
}
