/*
 * Stand-in for the app's control server, which can't be had here: a small HTTP server on this
 * machine (the JDK's) serving the routes the app reaches before the blanked issuer check. It works
 * from its own data (control-data.json beside it): password sign-in and access codes issue tokens
 * shaped as the client reads them, plans and promo codes price purchases, payments are recorded
 * and stay unpaid (only code among the tests calls markPaid), import claims are counted per file
 * against their limit. It also serves the update manifest (GET /apk/latest.json, the release in its
 * data). start() listens on a free port and points the app at it through the kala.api.base and
 * kala.update.base settings.
 */
package com.torbeza.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request passes through handle, which logs its path in seen, picks a helper by method and
 * path, and sends back that helper's status and JSON as the reply. Access codes, sign-in hashes,
 * claims and payments are kept only in this instance's maps, so they start empty with each new
 * instance.
 */
class ControlServerStandIn(private val data: JSONObject = JSONObject(File("stubs/server/control-data.json").readText())) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hashes = mutableMapOf<String, String>()          // token_hash -> username
    val payments = mutableMapOf<String, JSONObject>()            // merchant_transaction_id -> payment
    private val claims = mutableMapOf<String, MutableSet<String>>() // file_id -> device fingerprints
    val seen = java.util.concurrent.CopyOnWriteArrayList<String>()   // paths asked, in order
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ControlServerStandIn {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        System.setProperty("kala.api.base", base)
        System.setProperty("kala.update.base", "$base/apk/")
        return this
    }

    fun stop() { server.stop(0); System.clearProperty("kala.api.base"); System.clearProperty("kala.update.base") }

    fun markPaid(merchantTransactionId: String) { payments.getValue(merchantTransactionId).put("status", "paid") }

    private fun handle(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())
        val path = ex.requestURI.path
        seen += path
        val (status, reply) = when {
            ex.requestMethod == "GET" && path == "/apk/latest.json" -> 200 to data.getJSONObject("release")
            ex.requestMethod != "POST" -> 405 to error("method", "POST seulement")
            path == "/auth/v1/token" && ex.requestURI.query == "grant_type=password" -> passwordGrant(body)
            path == "/auth/v1/verify" -> hashes.remove(body.optString("token_hash"))
                ?.let { 200 to session(it) } ?: (400 to error("invalid_token", "Lien expiré"))
            path == "/functions/v1/access-code-login" -> accessCode(body)
            path == "/functions/v1/claim-import" -> claim(body)
            path == "/functions/v1/moneyfusion-plans" -> 200 to JSONObject().put("plans", plans(body))
            path == "/functions/v1/promotion-quote" -> quote(body)
            path == "/functions/v1/moneyfusion-initiate" -> initiate(body)
            path == "/functions/v1/moneyfusion-status" -> status(body)
            else -> 404 to error("not_found", "Route inconnue")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(code: String, message: String) = JSONObject().put("error", code).put("message", message)

    private fun accounts() = (0 until data.getJSONArray("accounts").length()).map { data.getJSONArray("accounts").getJSONObject(it) }

    private fun passwordGrant(body: JSONObject): Pair<Int, JSONObject> {
        val user = body.optString("email").substringBefore('@')
        val account = accounts().firstOrNull { it.getString("username") == user && it.getString("password") == body.optString("password") }
            ?: return 400 to error("invalid_grant", "Invalid login credentials")
        return 200 to session(account.getString("username"))
    }

    private fun accessCode(body: JSONObject): Pair<Int, JSONObject> {
        val account = accounts().firstOrNull { it.optString("access_code") == body.optString("code") }
            ?: return 404 to error("unknown_access_code", "Code d'accès inconnu")
        if (body.optString("public_key").isBlank()) return 400 to error("invalid_device", "Clé d'appareil manquante")
        val hash = UUID.randomUUID().toString().replace("-", "")
        hashes[hash] = account.getString("username")
        return 200 to JSONObject().put("token_hash", hash).put("username", account.getString("username"))
    }

    /** A signed-in session: a JWT-shaped access token (header.payload.signature), a refresh token. */
    private fun session(username: String): JSONObject {
        fun b64(j: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(j.toString().toByteArray())
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject().put("iss", "$base/auth/v1").put("sub", UUID.nameUUIDFromBytes(username.toByteArray()).toString())
            .put("role", "authenticated").put("session_id", UUID.randomUUID().toString()).put("exp", now + 3600)
            .put("email", "$username@accounts.example")
        // The alg field says HS256, which would mean an HMAC-SHA256 of the header and payload, but
        // the third part here is just an encoded random UUID. The token therefore has the JWT
        // shape, but a real signature check would reject it.
        val jwt = b64(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." + b64(payload) + "." +
            Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().toByteArray())
        return JSONObject().put("access_token", jwt).put("refresh_token", UUID.randomUUID().toString())
            .put("expires_in", 3600).put("token_type", "bearer")
    }

    private fun claim(body: JSONObject): Pair<Int, JSONObject> {
        val devices = claims.getOrPut(body.optString("file_id")) { mutableSetOf() }
        val device = body.optString("device_fp")
        if (device !in devices && devices.size >= body.optInt("max")) return 409 to error("limit_reached", "Limite d'appareils atteinte")
        devices += device
        return 200 to JSONObject().put("ok", true).put("used", devices.size)
    }

    private fun plans(body: JSONObject): JSONArray =
        data.getJSONObject("plans").optJSONArray(body.optString("purchase_type", "purchase")) ?: JSONArray()

    private fun plan(body: JSONObject): JSONObject? =
        plans(body).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.getString("id") == body.optString("plan_id") }

    private fun quote(body: JSONObject): Pair<Int, JSONObject> {
        val plan = plan(body) ?: return 404 to error("unknown_plan", "Offre inconnue")
        val code = body.optString("promo_code").trim().uppercase()
        val discount = data.getJSONObject("promos").optInt(code, 0)
        if (discount <= 0) return 404 to error("promotion_invalid", "Code promotionnel invalide")
        if (!body.optString("customer_phone").matches(Regex("\\+226\\d{8}"))) return 400 to error("invalid_phone", "Numéro invalide")
        return 200 to JSONObject().put("discount_xof", discount)
            .put("total_amount_xof", (plan.getInt("amount_xof") - discount).coerceAtLeast(200))
            .put("promotion_id", "promo-" + code.lowercase()).put("promotion_code", code)
            .put("promotion_reservation_held", true)
    }

    private fun initiate(body: JSONObject): Pair<Int, JSONObject> {
        val plan = plan(body) ?: return 404 to error("unknown_plan", "Offre inconnue")
        val discount = body.optString("promo_code").takeIf { it.isNotBlank() }
            ?.let { data.getJSONObject("promos").optInt(it.trim().uppercase(), 0) } ?: 0
        val total = (plan.getInt("amount_xof") - discount).coerceAtLeast(200)
        if (body.optInt("expected_total_xof") != total) return 409 to error("amount_changed", "Le montant a changé")
        val id = "KALA-" + UUID.randomUUID().toString().take(8).uppercase()
        val payment = JSONObject().put("merchant_transaction_id", id)
            .put("status_token", UUID.randomUUID().toString()).put("provider_token", UUID.randomUUID().toString())
            .put("payment_url", "https://pay.moneyfusion.net/pay/$id").put("amount_xof", total)
            .put("plan_name", plan.getString("name")).put("base_amount_xof", plan.getInt("amount_xof"))
            .put("fee_xof", 0).put("activation_fee_xof", 0).put("total_amount_xof", total)
            .put("username", body.optString("username")).put("promotion_code", body.optString("promo_code"))
            .put("discount_xof", discount).put("original_total_xof", plan.getInt("amount_xof"))
        payments[id] = JSONObject(payment.toString()).put("status", "pending")
        return 200 to payment
    }

    private fun status(body: JSONObject): Pair<Int, JSONObject> {
        val p = payments[body.optString("merchant_transaction_id")]
            ?.takeIf { it.getString("status_token") == body.optString("status_token") && it.getString("provider_token") == body.optString("provider_token") }
            ?: return 404 to error("unknown_payment", "Paiement inconnu")
        if (body.optString("intent") == "change_offer" && p.getString("status") == "pending") p.put("status", "cancelled")
        return 200 to JSONObject().put("status", p.getString("status")).put("promotion_reservation_held", p.optInt("discount_xof") > 0)
    }
}
