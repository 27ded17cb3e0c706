package com.torbeza.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import com.torbeza.vpn.stubs.ShadowUidTraffic
import com.torbeza.vpn.stubs.ShadowVpnBuilder
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KalaApp>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<TunnelVpnService>? = null
    private val link = "vless://0b5c1a7e-6a43-4d1f-9a53-1c3f2a7d9e10@127.0.0.1:443?security=none&type=tcp#Essai"

    @Before
    fun setUp() {
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
        // lifecycle keeps its AndroidViewModelFactory, with the first test's application, in a
        // static field; one process has one application, so each test starts it afresh
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        TunnelVpnService.stop(app)
        deliverStartedServices()
        service?.destroy()
        scenario?.close()
    }

    private fun launch(intent: Intent? = null, onboarded: Boolean = true) {
        app.settings.onboardingDone = onboarded
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        rule.waitForIdle()
    }

    private fun onScreen(n: SemanticsNode) =
        n.boundsInRoot.left >= 0f && n.boundsInRoot.left < rule.onAllNodes(isRoot()).fetchSemanticsNodes().first().size.width

    /** Waits until a node with this text lies on the screen (pages beside the current one lie off it). */
    private fun waitFor(text: String, ms: Long = 15_000) = rule.waitUntil(ms) {
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().any(::onScreen)
    }

    /** Clicks, through its own click action, the on-screen node with this text. */
    private fun tap(text: String, matcher: SemanticsMatcher = hasText(text) and hasClickAction()) {
        val nodes = rule.onAllNodes(matcher)
        val i = nodes.fetchSemanticsNodes().indexOfFirst(::onScreen)
        nodes[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Robolectric only records started services: hand each recorded intent to the one service. */
    private fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val c = service ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, 1)
        }
    }

    private fun nav(label: String) = tap(label, hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun enterLocalMode() {
        app.auth.localMode = false
        launch()
        tap("Utiliser sans compte")
        waitFor("KalaVPN Pro")
    }

    @Test
    fun localModeShowsTheFivePagesAndEachNavItemOpensItsPage() {
        enterLocalMode()
        nav("Configs"); waitFor("Configurations locales")
        nav("Journal"); waitFor("Partager le journal")
        nav("Compte"); waitFor("Mode local")
        nav("Réglages"); waitFor("Test de vitesse")
        nav("Accueil"); waitFor("Se connecter")
    }

    @Test
    fun pastedLinkConnectsFromHomeAndTheSameButtonDisconnects() {
        enterLocalMode()
        nav("Configs"); waitFor("Configurations locales")
        rule.onNodeWithText("Lien vless://", substring = true).performTextInput(link)
        tap("Importer")
        waitFor("Ajouter « Essai »")
        tap("Importer", hasText("Importer") and hasAnyAncestor(isDialog()))
        waitFor("ajoutée")
        tap("Essai", hasText("Essai") and hasText("vless") and hasClickAction())
        nav("Accueil")
        ShadowVpnService.setPrepareResult(null) // VPN consent already granted
        tap("Se connecter")
        rule.waitUntil(20_000) { deliverStartedServices(); TunnelVpnService.state.value == VpnState.CONNECTED }
        waitFor("Réception VPN")
        tap("Déconnecter")
        rule.waitUntil(20_000) { deliverStartedServices(); TunnelVpnService.state.value == VpnState.DISCONNECTED }
        nav("Journal")
        waitFor("Essai")
    }

    @Test
    fun launchIntentWithALinkOpensTheImportDialog() {
        app.auth.localMode = true
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        waitFor("Ajouter « Essai »")
    }

    @Test
    fun onboardingShowsOnAFirstStartOnly() {
        app.auth.localMode = true
        launch(onboarded = false)
        waitFor("grand bouton rond")
        scenario?.close()
        launch(onboarded = true)
        waitFor("KalaVPN Pro")
        rule.onAllNodes(hasText("grand bouton rond", substring = true)).assertCountEquals(0)
    }

    @Test
    fun withSecureStorageUnavailableOnlyTheFailureScreenShows() {
        // An unreadable keyset, as on a phone whose encrypted storage broke
        app.getSharedPreferences("kala_pro_auth_v1", 0).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "0badc0de").commit()
        app.onCreate()
        launch()
        waitFor("Stockage sécurisé indisponible")
        rule.onAllNodes(hasText("Utiliser sans compte")).assertCountEquals(0)
    }
}
