/*
 * Runs an admin session in stages: login must return a challenge, verify sends a six-digit code
 * and confirms the scope with a session call, and only then does ready() hold, until the cookie's
 * deadline. All requests go through the injected transport with the current cookie. Any failure
 * calls clear(), wiping the cookie, deadline, verified flag and scope.
 */
package com.torbeza.vpn.net

import org.json.JSONObject

/** Session administrateur de diagnostic, ouverte par identifiants puis MFA. */
class AdminDiagnosticSession(
    private val transport: (String, JSONObject, String?) -> Reply,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    private val allowPortalOnly: Boolean = false,
) {
    data class Reply(val status: Int, val body: JSONObject, val cookies: List<String> = emptyList())
    // deadline is in milliseconds on the now() clock, which by default comes from nanoTime, so
    // changes to the wall clock do not move expiry.
    private var cookie: String? = null; private var deadline = 0L; private var verified = false; private var confirmedScope: String? = null
    // Incremented by every clear(), so a reply that arrives after a clear or a fresh login can be
    // recognised and dropped.
    private var generation = 0L

    companion object {
        /** Accepts only a __Host- admin token with Secure, HttpOnly, SameSite=Strict, Path=/, no Domain and a single Max-Age. */
        internal fun parseCookie(raw: String): Pair<String, Int>? {
            val parts = raw.split(';').map { it.trim() }
            val match = Regex("""__Host-kala_admin=([a-f0-9]{64})""").matchEntire(parts.firstOrNull() ?: return null) ?: return null
            val attrs = parts.drop(1)
            if (attrs.none { it.equals("Secure", true) } || attrs.none { it.equals("HttpOnly", true) } || attrs.none { it.equals("SameSite=Strict", true) } || attrs.none { it == "Path=/" } || attrs.any { it.startsWith("Domain=", true) }) return null
            // Max-Age must appear exactly once and parse as an Int, otherwise the cookie is
            // rejected.
            val age = attrs.filter { it.startsWith("Max-Age=", true) }.let { if (it.size == 1) it[0].substringAfter('=').toIntOrNull() else null } ?: return null
            if (age !in 1..43_200) return null
            return match.groupValues[1] to age
        }
    }

    @Synchronized fun clear() { generation += 1; cookie = null; deadline = 0L; verified = false; confirmedScope = null }
    @Synchronized fun ready() = verified && cookie != null && now() < deadline
    // finance and observer pass only when allowPortalOnly is set, yet canReadJournal still refuses
    // them.
    private fun permitted(scope: String) = scope in setOf("owner", "support", "diagnostics") || (allowPortalOnly && scope in setOf("finance", "observer"))
    @Synchronized fun scope() = confirmedScope.takeIf { ready() }
    @Synchronized fun canReadJournal() = scope() in setOf("owner", "support", "diagnostics")
    private fun error() = IllegalStateException("Accès administrateur indisponible ou expiré. Vérifiez vos identifiants et le MFA.")
    private fun call(op: String, data: JSONObject = JSONObject(), update: Boolean = false): JSONObject {
        // The state is copied under the lock and the lock is released, so the transport runs
        // unlocked and other threads may clear meanwhile.
        val (startGeneration, startCookie, startDeadline) = synchronized(this) { Triple(generation, cookie, deadline) }
        // Only login may proceed without a live cookie.
        if (op != "login" && (startCookie == null || now() >= startDeadline)) { clear(); throw error() }
        val r = transport(op, data, startCookie)
        return synchronized(this) {
            // The generation moved during the request, so the reply is discarded without touching
            // the newer state.
            if (startGeneration != generation) throw error()
            if (r.status != 200) { clear(); throw error() }
            if (update) {
                val tokens = r.cookies.mapNotNull(::parseCookie)
                // Zero valid tokens, or several, end the session.
                if (tokens.size != 1) { clear(); throw error() }
                cookie = tokens.single().first
                // Lifetime is capped at 900 s after verify and 300 s otherwise, e.g. Max-Age 43200
                // on verify gives 900000 ms, while Max-Age 120 on login gives 120000 ms.
                deadline = now() + minOf(tokens.single().second, if (op == "verify") 900 else 300) * 1000L
            }
            r.body
        }
    }

    fun login(identifier: String, password: String) { clear(); try { val b = call("login", JSONObject().put("username", identifier.trim()).put("password", password), true); if (b.optString("stage") != "challenge" || !permitted(b.optString("scope"))) { clear(); throw IllegalStateException("Compte non habilité au journal technique ou MFA non configuré. Utilisez le portail sécurisé pour l’enrôlement.") }; call("challenge") } catch (error: Exception) { clear(); throw error } }
    // The code is checked before the try, so a malformed code throws without clearing the session.
    fun verify(code: String) { require(code.matches(Regex("[0-9]{6}"))) { "Saisissez les six chiffres du MFA." }; try {
        val b = call("verify", JSONObject().put("code", code), true)
        if (b.optString("stage") != "ready" || !permitted(b.optString("scope"))) throw error()
        val confirmed = call("session"); if (!permitted(confirmed.optString("scope"))) throw error()
        // verified is set only if the cookie is still live and the scope from session matches the
        // one from verify.
        synchronized(this) { if (cookie == null || now() >= deadline || confirmed.optString("scope") != b.optString("scope")) throw error(); confirmedScope = confirmed.optString("scope"); verified = true }
    } catch (error: Exception) { clear(); throw error } }
    // The server must still report the same scope that was confirmed locally.
    fun recheck() { if (!ready()) { clear(); throw error() }; try { val b = call("session"); if (!permitted(b.optString("scope")) || b.optString("scope") != scope()) throw error() } catch (error: Exception) { clear(); throw error } }
    // clear() runs even when the logout call throws or is skipped.
    fun logout() { try { if (ready()) call("logout") } finally { clear() } }
}
