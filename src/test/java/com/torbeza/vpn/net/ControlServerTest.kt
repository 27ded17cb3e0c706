package com.torbeza.vpn.net

import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.stubs.ControlServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's KalaApi against the control-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControlServerTest {
    private val app = ApplicationProvider.getApplicationContext<KalaApp>()
    private lateinit var server: ControlServerStandIn

    @Before fun start() { server = ControlServerStandIn().start() }
    @After fun stop() = server.stop()

    private fun refused(block: suspend () -> Unit): ApiException = runBlocking {
        try { block(); fail("accepted"); throw AssertionError() } catch (e: ApiException) { e }
    }

    private fun purchase(planId: String = "m3") = JSONObject().put("purchase_type", "purchase").put("plan_id", planId)

    @Test
    fun passwordSignInReceivesTokensThenStopsAtTheIssuerCheck() {
        val e = refused { app.api.login("Awa", "kala-2026") }
        assertEquals("wrong_issuer", e.code)
        assertEquals("Session non émise par KalaVPN Pro", e.message)
        assertEquals(listOf("/auth/v1/token"), server.seen)
        assertEquals("invalid_credentials", refused { app.api.login("awa", "wrong") }.code)
    }

    @Test
    fun accessCodeSignInReachesVerifyThenStops() {
        assertEquals("wrong_issuer", refused { app.api.loginWithCode(" KALA-AWA-7 ") }.code)
        assertEquals(listOf("/functions/v1/access-code-login", "/auth/v1/verify"), server.seen)
        val unknown = refused { app.api.loginWithCode("KALA-NONE") }
        assertEquals("unknown_access_code", unknown.code)
        assertEquals("Code d'accès inconnu", unknown.message)
    }

    @Test
    fun plansPromoInitiateAndStatus() = runBlocking {
        val plans = app.api.callPublic("moneyfusion-plans", JSONObject().put("purchase_type", "purchase")).getJSONArray("plans")
        assertEquals(2, plans.length())
        val quote = app.api.callPublic("promotion-quote", purchase().put("promo_code", "bienvenue").put("customer_phone", "+22670123456"))
        assertEquals(500, quote.getInt("discount_xof"))
        assertEquals(4500, quote.getInt("total_amount_xof"))
        assertEquals("promotion_invalid", refused { app.api.callPublic("promotion-quote", purchase().put("promo_code", "FAUX").put("customer_phone", "+22670123456")) }.code)
        val payment = app.api.callPublic("moneyfusion-initiate", purchase().put("expected_total_xof", 4500).put("promo_code", "BIENVENUE")
            .put("customer_phone", "+22670123456").put("username", "nouveau").put("password", "secret-123"))
        assertEquals(4500, payment.getInt("amount_xof"))
        assertTrue(ProPolicy.safePaymentUrl(payment.getString("payment_url")))
        val check = JSONObject().put("merchant_transaction_id", payment.getString("merchant_transaction_id"))
            .put("status_token", payment.getString("status_token")).put("provider_token", payment.getString("provider_token"))
        assertEquals("pending", app.api.callPublic("moneyfusion-status", check).getString("status"))
    }

    @Test
    fun claimImportRefusesPastTheFileLimit() = runBlocking {
        val claim = { fp: String -> JSONObject().put("file_id", "pro_file1").put("device_fp", fp).put("max", 1) }
        app.api.callPublic("claim-import", claim("phone-a"))
        app.api.callPublic("claim-import", claim("phone-a"))
        assertEquals("limit_reached", refused { app.api.callPublic("claim-import", claim("phone-b")) }.code)
    }
}
