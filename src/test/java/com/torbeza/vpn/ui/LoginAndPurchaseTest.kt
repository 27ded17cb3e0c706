package com.torbeza.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.torbeza.vpn.net.AccountInfo
import com.torbeza.vpn.stubs.ControlServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginAndPurchaseTest : AppUiTest() {
    private lateinit var server: ControlServerStandIn

    @Before fun startServer() { server = ControlServerStandIn().start(); app.auth.localMode = false }
    @After fun stopServer() = server.stop()

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun passwordSignInStopsAtTheIssuerCheckAndAWrongPasswordIsRefused() {
        launch()
        tap("Identifiants")
        field(0).performTextInput("awa"); field(1).performTextInput("kala-2026")
        tap("Se connecter")
        waitFor("Session expirée, reconnectez-vous.")
        field(1).performTextInput("x")
        tap("Se connecter")
        waitFor("Identifiant ou mot de passe incorrect")
        tap("Mot de passe oublié ?")
        assertEquals(listOf("/auth/v1/token", "/auth/v1/token"), server.seen)
    }

    @Test
    fun accessCodeSignInStopsAtTheIssuerCheckAndAnUnknownCodeIsRefused() {
        launch()
        rule.onNode(hasText("Activer mon code")).assertIsNotEnabled()   // empty code: nothing to send
        field(0).performTextInput("kala-awa-7")
        tap("Activer mon code")
        waitFor("Cette session ne provient pas de")
        field(0).performTextInput("x")
        tap("Activer mon code")
        waitFor("Code d'accès inconnu")
    }

    @Test
    fun localModeButtonAndNoAccountScreenSignInLeadBackToLogin() {
        launch()
        tap("Utiliser sans compte")
        assertTrue(model().localMode.value)
        nav("Compte"); waitFor("Mode local")
        tap("Se connecter")
        assertFalse(model().localMode.value)
        waitFor("Utiliser sans compte")
    }

    @Test
    fun purchaseListsPlansQuotesPromoOpensThePaymentPageAndStaysPending() {
        launch()
        tap("Acheter un abonnement")
        waitFor("3 mois"); waitFor("5000 FCFA")
        tap("3 mois", hasText("3 mois", substring = true) and androidx.compose.ui.test.hasClickAction())
        waitFor("Continuer")
        tap("Continuer")
        fun input(label: String, text: String) =
            rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
        input("Identifiant", "nouveau"); input("Mot de passe", "secret-123"); input("Téléphone", "70 12 34 56")
        input("Code promotionnel", "FAUX")
        tap("Vérifier le code"); waitFor("Promotion refusée")
        tap("Retirer le code")
        input("Code promotionnel", "BIENVENUE")
        tap("Vérifier le code"); waitFor("Total : 4500 FCFA")
        tap("Ouvrir le paiement · 4500 FCFA")
        waitFor("Vérifier le paiement")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://pay.moneyfusion.net/pay/KALA-"))
        tap("Vérifier le paiement")
        waitFor("Paiement non confirmé")
        assertEquals("pending", server.payments.values.single().getString("status"))
    }

    @Test
    fun accountScreenComposesForTheAccountTheViewModelHolds() {
        app.auth.localMode = true
        launch()
        nav("Compte"); waitFor("Mode local")
        val vm = model()
        vm.loggedIn.value = true
        rule.waitForIdle()
        vm.account.value = AccountInfo("awa", "awa@accounts.example", "active", "2027-01-31T00:00:00Z", 2, null, 1200, emptyList(), displayName = "Awa Traoré")
        waitFor("Awa Traoré"); waitFor("Statut : active"); waitFor("Consommation : 1200 Mo")
    }
}
