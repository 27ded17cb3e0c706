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
class MainActivityTest : AppUiTest() {
    private val link = "vless://0b5c1a7e-6a43-4d1f-9a53-1c3f2a7d9e10@127.0.0.1:443?security=none&type=tcp#Essai"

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
        val file = File(app.cacheDir, "essai.kala").apply { writeText(link.replace("#Essai", "#Fichier")) }
        scenario!!.close()
        launch(Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(file)))
        waitFor("Ajouter « Fichier »")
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
