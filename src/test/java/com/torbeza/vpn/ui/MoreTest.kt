package com.torbeza.vpn.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import com.torbeza.vpn.local.LinkParser
import com.torbeza.vpn.local.LocalConfig
import com.torbeza.vpn.service.TunnelSession
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import com.torbeza.vpn.stubs.DnsServerStandIn
import com.torbeza.vpn.stubs.PerfServerStandIn
import com.torbeza.vpn.stubs.ShadowUidTraffic
import com.torbeza.vpn.stubs.ShadowVpnBuilder
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MoreScreen as RootPagerContent shows it (page 4), in local mode. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class MoreTest : AppUiTest() {
    /**
     * Local mode is set before launch() so it is already on when the UI is built. The settings tab
     * is then opened by its label and the named entry tapped.
     */
    private fun openMore(entry: String) {
        app.auth.localMode = true
        launch()
        nav("Réglages"); tap(entry)
    }

    /**
     * Matches the single node that accepts text and whose text contains the label. If two fields
     * contain the label, onNode fails. performTextReplacement replaces the whole content rather
     * than appending to it.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)

    private fun connectLocalVless() {
        TunnelSession.profile = LinkParser.parse("vless://0b5c1a7e-6a43-4d1f-9a53-1c3f2a7d9e10@127.0.0.1:443?security=none#L")!!
            .let { LocalConfig("l", it.name, it.protocol, it.cfg).toProfile() }
        TunnelVpnService.start(app)
        // Each poll delivers any pending service starts before reading the state, so the service
        // actually runs. The wait is bounded at 20 s.
        rule.waitUntil(20_000) { deliverStartedServices(); TunnelVpnService.state.value == VpnState.CONNECTED }
    }

    /**
     * The index counts toggleable nodes in tree order. waitForIdle lets the click's effects settle
     * before the next lookup or assertion.
     */
    private fun switchAt(i: Int) = rule.onAllNodes(isToggleable())[i].let {
        it.performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick); rule.waitForIdle()
    }

    @Test
    fun eachToggleChangesItsSettingAndQuicAndAdblockReloadTheService() {
        // The tunnel is connected first, so that toggles which reload the service have a running
        // service to act on.
        connectLocalVless()
        openMore("Réglages")
        val before = listOf(app.settings.killSwitch, app.settings.blockQuic, app.settings.ipv6Tunnel, app.settings.adblock, app.settings.autoReconnect)
        (0..4).forEach { switchAt(it) }
        val after = listOf(app.settings.killSwitch, app.settings.blockQuic, app.settings.ipv6Tunnel, app.settings.adblock, app.settings.autoReconnect)
        // Every setting must be flipped exactly once, for example a killSwitch that was false must
        // now be true.
        assertEquals(before.map { !it }, after)
        // nextStartedService gives null once the queue of started intents is empty, which ends the
        // sequence. Only the RELOAD actions are counted, and exactly two are expected across the
        // five toggles.
        val reloads = generateSequence { shadowOf(app).nextStartedService }.count { it.action == "com.torbeza.vpn.RELOAD" }
        assertEquals(2, reloads)
    }

    @Test
    fun advancedSettingsRefuseBadValuesAndSaveGoodOnes() {
        openMore("Réglages"); tap("DNS et MTU")
        // An octet above 255 must be refused with its message before anything else is checked.
        type("DNS 1", "999.1.1.1"); tap("Enregistrer"); waitFor("DNS 1 invalide.")
        // With a valid DNS, an MTU of 900 falls below the 1200–1500 range and is refused.
        type("DNS 1", "9.9.9.9"); type("MTU", "900"); tap("Enregistrer"); waitFor("MTU : entre 1200 et 1500.")
        type("MTU", "1400"); tap("Enregistrer")
        // Both values are expected to be stored only after the last save, the one with no errors.
        assertEquals("9.9.9.9", app.settings.dns1); assertEquals(1400, app.settings.mtu)
    }

    @Test
    fun perAppChoiceSavesModeAndApps() {
        // Registers a launcher activity labelled Lecteur, so the app picker has this package to
        // list.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Lecteur"
                activityInfo = ActivityInfo().apply {
                    packageName = "org.exemple.lecteur"; name = "org.exemple.lecteur.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "org.exemple.lecteur" }
                }
            })
        openMore("Réglages"); tap("Applications passant par le VPN")
        // The second selectable option is chosen, which the assertion below expects to be stored
        // as splitMode 1.
        rule.onAllNodes(androidx.compose.ui.test.isSelectable())[1].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        // The last toggleable node is taken to be the row of the registered package.
        switchAt(rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size - 1)
        tap("Valider")
        assertEquals(1, app.settings.splitMode); assertEquals(setOf("org.exemple.lecteur"), app.settings.splitApps)
    }

    @Test
    fun themeChoiceChangesThePalette() {
        // The matcher is narrowed to a clickable node in case the text Sombre also appears
        // elsewhere. Choosing it must set mode 2 on both the palette and the settings.
        openMore("Apparence"); tap("Sombre", hasText("Sombre") and androidx.compose.ui.test.hasClickAction())
        assertEquals(2, KalaPalette.mode); assertEquals(2, app.settings.themeMode)
    }

    @Test
    fun usagePageShowsSessionsAndResetClearsThem() {
        // Opens a session named Maison and records one entry for it with the figures 60 000, 2 048
        // and 8 192.
        app.usage.record(app.usage.beginSession("Maison"), 60_000, 2_048, 8_192)
        openMore("Consommation"); waitFor("Maison")
        // The reset only takes effect after the confirming Effacer tap.
        tap("Remettre à zéro"); tap("Effacer")
        assertTrue(app.usage.sessions().isEmpty()); assertEquals(0L to 0L, app.usage.total())
    }

    @Test
    fun dnsToolQueriesALocalServerAndABadResolverShowsTheError() {
        // The table maps a single name, so a correct query yields exactly one answer.
        val dns = DnsServerStandIn(mapOf("kala.test" to "10.20.30.40")).start()
        try {
            openMore("Outils")
            type("Résolveur", dns.address); type("Domaine", "kala.test"); tap("Interroger")
            waitFor("1 réponse(s)")
            // A resolver string that cannot be parsed must surface a failure message instead of an
            // answer.
            type("Résolveur", "pas un résolveur"); tap("Interroger")
            waitFor("échec")
        } finally { dns.stop() }
    }

    @Test
    fun hostCheckFetchesDirectlyAndThroughTheTunnel() {
        // Port 0 lets the system pick a free port. The handler declares a 2-byte length that
        // matches the body "ok".
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) } }; start()
        }
        try {
            connectLocalVless()
            openMore("Outils")
            type("Adresse (URL)", "http://127.0.0.1:${web.address.port}/"); tap("Tester", hasText("Tester") and androidx.compose.ui.test.hasClickAction())
            waitFor("200")
            // The switch is found by label among toggleable nodes only, then the same URL is
            // tested again.
            tap("Passer par le VPN", isToggleable()); tap("Tester", hasText("Tester") and androidx.compose.ui.test.hasClickAction())
            waitFor("via le VPN")
            // The label alone can appear before the tunnelled fetch finishes. This wait therefore
            // requires one node that carries both the label and the 200 status.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("via le VPN", substring = true) and hasText("200", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } finally { web.stop(0) }
    }

    @Test
    fun speedAndPerfTestsRunAgainstTheLocalServer() {
        val perf = PerfServerStandIn().start()
        try {
            openMore("Outils"); tap("Test sans VPN")
            // The direct measurement is allowed up to 60 s before its result row must exist.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Sans VPN (direct)", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            waitFor("Descendant")
            tap("‹ Retour"); tap("Test de vitesse"); tap("Démarrer le test")
            rule.waitUntil(90_000) { rule.onAllNodes(hasText("Détails")).fetchSemanticsNodes().isNotEmpty() }
            // Reaching Détails is not enough on its own: the run must also have produced no
            // failure message.
            assertFalse(rule.onAllNodes(hasText("Mesure impossible", substring = true)).fetchSemanticsNodes().isNotEmpty())
        } finally { perf.stop() }
    }
}
