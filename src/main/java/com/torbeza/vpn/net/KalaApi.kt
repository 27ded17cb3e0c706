/*
 * Signs users in by password or one-time access code, keeps a fresh access token for each owner,
 * and calls named server functions over HTTP. Requests flow call → execute → request → requestOnce
 * → sendRequest: execute adds device fields, refreshes the token once on a 401 and checks
 * admission and heartbeat replies, while request picks the network path. Two shared-preference
 * stores hold each session's usage route and admission request IDs, plus pending usage reports
 * that are replayed when the server says the device is busy. Token refreshes run under a mutex, so
 * concurrent callers end up sharing one new token.
 */
package com.torbeza.vpn.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.torbeza.vpn.auth.AuthStore
import com.torbeza.vpn.auth.DeviceKey
import com.torbeza.vpn.service.EventLog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KalaApi(private val auth: AuthStore, context: Context) {
    private val networkManager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * Holds two kinds of keys: "route:<owner>:<sid>" mapped to a route name, and the keys built by
     * AdmissionIdentity.key mapped to the request ID of an admission that has not yet completed.
     */
    private val routes = context.getSharedPreferences("kala_manager_routes_v1", 0)
    private val pendingUsage = context.getSharedPreferences("kala_pending_usage_v2", Context.MODE_PRIVATE)
    private val refreshLock = Mutex(); private val journalRefreshLock = Mutex(); private val admissionLock = Mutex()
    /**
     * Kept in memory only and for one owner at a time. Its request ID is handed to terminalReports
     * as the starting point only while the owner matches, so switching owners starts from null.
     */
    private var terminalReplayCursor: Pair<String, String>? = null

    /**
     * Returns the first network that is validated and is not a VPN, either by capability or by
     * transport. Any exception, or a missing ConnectivityManager, yields null, and callers then
     * fail or skip the underlay path.
     */
    private fun validatedUnderlay(): Network? = runCatching {
        val manager = networkManager ?: return@runCatching null
        manager.allNetworks.firstOrNull { network ->
            val caps = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }.getOrNull()

    fun pilotEnabled(owner: String): Boolean = owner.isNotBlank()
    fun setPilotEnabled(owner: String, enabled: Boolean): Boolean = owner.isNotBlank() && enabled
    /**
     * A session with no stored route reads as "legacy". isManagerSession rejects that value, so a
     * heartbeat for an unknown session ID is refused before any request is sent.
     */
    private fun usageRoute(owner: String, sid: String) = routes.getString("route:$owner:$sid", "legacy")
    fun isManagerSession(owner: String, sid: String) = usageRoute(owner, sid) in setOf("manager", "api")

    /**
     * Replays stored terminal usage reports as heartbeats, one at a time. The cursor is moved
     * before each send, so it points at the last attempted report even when that attempt throws. A
     * report is deleted only when the server answers status "recorded".
     */
    private suspend fun replayTerminalBeforeAdmission(owner: String, proxyPort: Int?) {
        val last = terminalReplayCursor?.takeIf { it.first == owner }?.second
        val pending = synchronized(PendingUsageAudit.prefsLock) {
            PendingUsageAudit.terminalReports(pendingUsage.all, owner, last) { isManagerSession(owner, it) }
        }
        for ((requestId, body) in pending) {
            terminalReplayCursor = owner to requestId
            try {
                val json = JSONObject(body)
                if (execute("heartbeat", json, owner, proxyPort).optString("status") == "recorded") {
                    synchronized(PendingUsageAudit.prefsLock) {
                        // Deleting only when the stored body still matches keeps a report that was
                        // rewritten under the same ID during the send. commit writes synchronously
                        // while prefsLock is held.
                        if (pendingUsage.getString(requestId, null) == body) pendingUsage.edit().remove(requestId).commit()
                    }
                }
            } catch (e: CancellationException) { throw e } catch (ignored: Exception) {
                // A report that cannot be replayed now is skipped.
            }
        }
    }

    /**
     * Uses the password grant, and any reply other than 200 counts as bad credentials.
     * verifyClientSession runs before saveSession, so a token with the wrong issuer or role is
     * never stored. Tokens are saved under the trimmed, lowercased name.
     */
    suspend fun login(username: String, password: String) {
        val body = JSONObject().put("email", emailFor(username)).put("password", password)
        val reply = request("/auth/v1/token?grant_type=password", null, body)
        if (reply.status != 200) throw ApiException("invalid_credentials", "Identifiant ou mot de passe incorrect")
        verifyClientSession(reply.body)
        val clean = username.trim().lowercase()
        saveSession(clean, reply.body)
        auth.activate(username)
    }

    /**
     * Unlike login, this treats 408, 429 and 5xx as a temporary network failure and requires a
     * journal-role account. The admin mark is cleared and the session saved only after every check
     * passes. It returns the access rights built from the account reply.
     */
    internal suspend fun loginForApp(username: String, password: String): JournalAccess? {
        val body = JSONObject().put("email", emailFor(username)).put("password", password)
        val reply = request("/auth/v1/token?grant_type=password", null, body)
        when {
            reply.status == 408 || reply.status == 429 || reply.status >= 500 ->
                throw ApiException("network", "Authentification temporairement indisponible")
            reply.status != 200 -> throw ApiException("invalid_credentials", "Identifiant ou mot de passe incorrect")
        }
        val clean = username.trim().lowercase()
        val access = reply.body.optString("access_token")
        val account = journalRole(access)
        if (account.optString("role") !in setOf("user", "admin")) throw ApiException("account_unavailable", "Compte Pro indisponible")
        val journalAccess = JournalAccess.from(account)
        auth.forgetAdmin(clean)
        saveSession(clean, reply.body)
        auth.activate(clean)
        return journalAccess
    }

    /**
     * The issuer check runs before any network call. A 401 means an expired session, a 403 means
     * access is denied, and any other non-200 reply counts as a temporary failure.
     */
    private suspend fun journalRole(token: String): JSONObject {
        if (!ProPolicy.expectedIssuer(token)) throw ApiException("unauthenticated", "Session Pro invalide")
        val body = JSONObject().put("journal_access", true)
        val reply = request("/functions/v1/get-account", token, body)
        if (reply.status == 401) throw ApiException("unauthenticated", "Session expirée")
        if (reply.status == 403) throw ApiException("journal_denied", "Compte indisponible")
        if (reply.status != 200) throw ApiException("network", "Vérification temporairement indisponible")
        return reply.body
    }

    internal suspend fun recheckJournal(owner: String): JournalAccess? {
        if (!auth.hasSession(owner)) throw ApiException("unauthenticated", "Session expirée")
        // freshToken may refresh first and throws if the session cannot be renewed.
        val token = freshToken(owner); val account = journalRole(token)
        return JournalAccess.from(account)
    }

    /**
     * Works in two steps: the code is exchanged for a token hash, and that hash is then verified
     * as a magic link to get a session. On failure the server's own error code and message are
     * passed through. getString throws if token_hash is missing. A blank username falls back to
     * "code".
     */
    suspend fun loginWithCode(code: String) {
        val body = JSONObject().put("code", code.trim()).put("device_uid", auth.deviceUid)
            .put("device_name", DeviceKey.deviceName()).put("public_key", DeviceKey.publicKeyB64())
        val reply = request("/functions/v1/access-code-login", null, body)
        if (reply.status !in 200..299) throw ApiException(reply.body.optString("error", "access_code"), reply.body.optString("message", "Code d'accès refusé"))
        val verify = JSONObject().put("token_hash", reply.body.getString("token_hash")).put("type", "magiclink")
        val session = request("/auth/v1/verify", null, verify)
        if (session.status !in 200..299) throw ApiException("session_issue_failed", "Impossible d'établir la session sécurisée. Réessayez.")
        val username = reply.body.optString("username").ifBlank { "code" }
        verifyClientSession(session.body)
        val clean = username.trim().lowercase()
        saveSession(clean, session.body)
        auth.activate(username)
    }

    /**
     * Picks one of three paths. Recovery calls must have a proxy port and may only be get-account
     * or a prefetch config, otherwise require throws IllegalArgumentException. A non-prefetch
     * get-connection-config is an admission and runs under admissionLock. For example,
     * {prefetch:true} skips the lock.
     */
    suspend fun call(
        function: String,
        body: JSONObject = JSONObject(),
        owner: String = auth.activeUser,
        admissionProxyPort: Int? = null,
        preferControlUnderlay: Boolean = false,
        recoveryHttp: Boolean = false,
    ): JSONObject =
        if (recoveryHttp) {
            require(
                admissionProxyPort != null &&
                    (function == "get-account" || (function == "get-connection-config" && body.optBoolean("prefetch")))
            )
            execute(function, body, owner, admissionProxyPort, preferControlUnderlay, true)
        } else if (function == "get-connection-config" && !body.optBoolean("prefetch")) admissionLock.withLock {
            execute(function, body, owner, admissionProxyPort)
        } else execute(function, body, owner, admissionProxyPort, preferControlUnderlay)

    private suspend fun execute(
        function: String,
        body: JSONObject,
        owner: String,
        admissionProxyPort: Int?,
        preferControlUnderlay: Boolean = false,
        recoveryHttp: Boolean = false,
    ): JSONObject {
        // Authenticated calls check the function with true here, while callPublic checks with
        // false.
        if (!ProPolicy.clientFunction(function, true)) throw ApiException("admin_portal_required", "Utilisez le portail Pro.")
        // For these two functions the body is copied through toString, so the caller's object is
        // not changed. Other functions send the caller's own object.
        val payload = if (function == "get-account" || function == "get-connection-config") {
            JSONObject(body.toString())
                .put("device_uid", auth.deviceUid)
                .put("app_version_code", 353)
                .put("app_version_name", "1.0.48")
        } else body
        // Once the cached account already lists this device with this app version, ask for a read-only account.
        if (function == "get-account") {
            // A missing or malformed cached account counts as not yet reported, so the full
            // request is sent.
            val reported = runCatching {
                val cached = JSONObject(auth.accountCacheFor(owner) ?: "{}").optJSONArray("devices")
                cached != null && (0 until cached.length()).any { idx ->
                    cached.optJSONObject(idx)?.let { d ->
                        d.optString("device_uid") == auth.deviceUid &&
                            d.optInt("app_version_code") == 353 &&
                            d.optString("app_version_name") == "1.0.48"
                    } == true
                }
            }.getOrDefault(false)
            if (reported) payload.put("account_read_only", true)
        }
        // Both config calls get access_v2 and cache_v3, but only non-prefetch ones are treated as
        // admissions.
        val admission = function == "get-connection-config" && !payload.optBoolean("prefetch")
        if (function == "get-connection-config") payload.put("access_v2", true).put("cache_v3", true)
        val heartbeat = function == "heartbeat"
        if (heartbeat) {
            val sid = payload.optString("session_id")
            if (!isManagerSession(owner, sid)) throw ApiException("manager_route_invalid", "Session Pro inconnue.")
        }
        // Only sessions routed to "manager" set the manager flag passed to request; "api" sessions
        // send without it.
        val manager = heartbeat && usageRoute(owner, payload.optString("session_id")) == "manager"
        val token = freshToken(owner, admissionProxyPort, recoveryHttp)
        // The key depends on the owner, the token and the payload. A null key means no request ID
        // is stored or checked.
        val route = if (admission) AdmissionIdentity.key(owner, token, payload) else null
        if (route != null) {
            // A supplied request ID must be a UUID; otherwise the stored or a new ID is persisted before sending.
            val supplied = payload.optString("request_id").takeIf { it.isNotBlank() }
            if (supplied != null && !AdmissionIdentity.uuid(supplied)) throw ApiException("bad_request", "Flux invalide")
            // A stored ID is reused, so a retried admission keeps the same request ID. The ID is
            // written before sending, and a failed commit stops the call.
            val requestId = supplied ?: routes.getString(route, null) ?: UUID.randomUUID().toString()
            if (!routes.edit().putString(route, requestId).commit()) throw ApiException("manager_storage", "Admission non enregistrée.")
            payload.put("request_id", requestId).put("prefetch", false)
        }
        val path = "/functions/v1/$function"
        var currentToken = token
        var reply = request(path, currentToken, payload, manager, admissionProxyPort, preferControlUnderlay, recoveryHttp)
        // Retries only once. The failed token is passed as stale, so a token another caller has
        // just renewed is accepted without a second refresh.
        if (reply.status == 401 && refresh(owner, currentToken, admissionProxyPort, recoveryHttp)) {
            currentToken = auth.accessTokenFor(owner) ?: throw ApiException("unauthenticated", "Session expirée")
            // The request ID is stored under the old key, so a token change that also changes the
            // key aborts the call.
            if (route != null && route != AdmissionIdentity.key(owner, currentToken, payload)) {
                throw ApiException("unauthenticated", "La session Auth a changé.")
            }
            reply = request(path, currentToken, payload, manager, admissionProxyPort, preferControlUnderlay, recoveryHttp)
        }
        if (admission && reply.status == 409 && reply.body.optString("error") == "device_busy") {
            // A busy device first replays its pending terminal reports, then the admission is sent again.
            replayTerminalBeforeAdmission(owner, admissionProxyPort)
            // The admission is sent once more after the replay, whatever the replay achieved.
            reply = request(path, currentToken, payload, proxyPort = admissionProxyPort)
        }
        if (reply.status in 200..299) {
            // A non-admission config download must not carry a session route.
            if (function == "get-connection-config" && !admission && (!reply.body.isNull("session_id") || reply.body.has("heartbeat_route") || !reply.body.has("valid_until_ms"))) throw ApiException("manager_route_invalid", "Téléchargement de configuration invalide.")
            if (admission) {
                // The reply's stream_id must echo the request ID that was sent, which ties the
                // answer to this admission.
                val selected = ManagerRoute.validateAdmission(reply.body, true, true)
                if (reply.body.optString("stream_id") != payload.optString("request_id")) {
                    throw ApiException("manager_route_invalid", "Flux de consommation invalide.")
                }
                val sid = reply.body.optString("session_id")
                // For "api", the session ID must be a UUID. The route record and the removal of
                // the admission key share one commit, so the next admission gets a new request ID.
                // Any other selected route must not match a session already known as manager or
                // api.
                if (selected == "api") {
                    if (!AdmissionIdentity.uuid(sid) || !routes.edit().putString("route:$owner:$sid", selected).remove(route!!).commit()) {
                        throw ApiException("manager_route_invalid", "Impossible de conserver la destination de consommation")
                    }
                } else if (isManagerSession(owner, sid)) {
                    throw ApiException("manager_route_invalid", "Destination de consommation contradictoire")
                }
            }
            // The acknowledgement is checked against the usage_only flag that was sent.
            if (heartbeat && !ManagerRoute.validAck(reply.body, payload.optBoolean("usage_only"))) throw ApiException("manager_invalid_ack", "Confirmation de consommation invalide")
            return reply.body
        }
        // The stored request ID is dropped only on a client error other than 401, 408 or 429.
        if (route != null && reply.status in 400..499 && reply.status !in listOf(401, 408, 429)) routes.edit().remove(route).commit()
        // When the reply has no error field, a heartbeat gets a code built from the status, for
        // example "manager_http_503", and every other call gets "server".
        throw ApiException(reply.body.optString("error", if (heartbeat) "manager_http_${reply.status}" else "server"), reply.body.optString("message", "Erreur serveur"))
    }

    /**
     * Sends no bearer token, adds no device fields and never refreshes; only functions allowed for
     * unauthenticated use pass.
     */
    suspend fun callPublic(function: String, body: JSONObject): JSONObject {
        if (!ProPolicy.clientFunction(function, false)) throw ApiException("forbidden", "Route non autorisée")
        val reply = request("/functions/v1/$function", null, body)
        if (reply.status in 200..299) return reply.body
        throw ApiException(reply.body.optString("error", "server"), reply.body.optString("message", "Erreur serveur"))
    }

    suspend fun logout(owner: String) {
        // The token is refreshed first if needed. Local tokens are not cleared here.
        val reply = request("/auth/v1/logout", freshToken(owner), JSONObject())
        if (reply.status !in 200..299) throw ApiException("logout_unconfirmed", "Déconnexion serveur non confirmée.")
    }

    /**
     * Returns the active user's token, refreshing it first when it is missing or within 60 seconds
     * of expiry.
     */
    suspend fun releaseToken(): String = freshToken(auth.activeUser)

    suspend fun profiles(): List<ProfileInfo> = parseProfiles(call("get-profiles"))

    suspend fun account(): AccountInfo = parseAccount(call("get-account"))

    private suspend fun freshToken(owner: String, proxyPort: Int? = null, recoveryHttp: Boolean = false): String {
        // Refreshes 60 seconds before expiry. For example, with expiry at 1,000,000 ms, any time
        // after 940,000 ms triggers a refresh.
        if (auth.accessTokenFor(owner) == null || System.currentTimeMillis() > auth.accessExpiresAtFor(owner) - 60_000) {
            if (!refresh(owner, auth.accessTokenFor(owner), proxyPort, recoveryHttp)) throw ApiException("unauthenticated", "Session expirée")
        }
        return auth.accessTokenFor(owner) ?: throw ApiException("unauthenticated", "Session expirée")
    }

    /**
     * Checks again inside the lock: if another caller has already replaced the stale token and the
     * new one is not near expiry, it returns true without a request. Only one refresh runs per
     * lock at a time.
     */
    private suspend fun refresh(owner: String, staleToken: String?, proxyPort: Int? = null, recoveryHttp: Boolean = false): Boolean {
        val globalLock = if (owner.startsWith("@journal:")) journalRefreshLock else refreshLock
        return globalLock.withLock {
            val current = auth.accessTokenFor(owner)
            if (current != null && current != staleToken && System.currentTimeMillis() < auth.accessExpiresAtFor(owner) - 60_000) return@withLock true
            val refresh = auth.refreshTokenFor(owner) ?: return@withLock false
            val body = JSONObject().put("refresh_token", refresh)
            val reply = request("/auth/v1/token?grant_type=refresh_token", null, body, false, proxyPort, false, recoveryHttp)
            if (reply.status != 200) {
                // Transient failures throw and keep the tokens. Other 4xx replies clear them only
                // if this refresh token is still the stored one.
                if (reply.status == 429 || reply.status == 408 || reply.status >= 500) throw ApiException(if (reply.status == 429) "rate_limited" else "server", "Renouvellement de session temporairement indisponible")
                if (reply.status in 400..499) auth.invalidateTokensIfCurrent(owner, refresh)
                // After a failed refresh, success is reported only if another caller stored a
                // different refresh token and an access token exists.
                return@withLock auth.refreshTokenFor(owner).let { it != null && it != refresh && auth.accessTokenFor(owner) != null }
            }
            val accessToken = reply.body.optString("access_token")
            // A token from an unexpected issuer clears the session instead of being stored.
            if (!ProPolicy.expectedIssuer(accessToken)) { auth.invalidateTokensIfCurrent(owner, refresh); return@withLock false }
            // The tokens are replaced only while the stored refresh token is still the one used
            // here. expires_in defaults to 3,600 seconds.
            auth.replaceTokensIfCurrent(owner, refresh, reply.body.getString("access_token"), reply.body.getString("refresh_token"), reply.body.optLong("expires_in", 3_600))
            auth.accessTokenFor(owner) != null && auth.hasSession(owner)
        }
    }

    /**
     * Checks the new token with a get-account call and requires role user or admin. The server's
     * error code is used when it gives one.
     */
    private suspend fun verifyClientSession(body: JSONObject) {
        val token = body.optString("access_token")
        if (!ProPolicy.expectedIssuer(token)) throw ApiException("wrong_issuer", "Session non émise par KalaVPN Pro")
        val account = request("/functions/v1/get-account", token, JSONObject())
        if (account.status != 200 || account.body.optString("role") !in setOf("user", "admin")) {
            throw ApiException(account.body.optString("error", "account_unavailable"), "Compte Pro indisponible")
        }
    }

    private fun saveSession(username: String, body: JSONObject) {
        auth.saveTokensFor(username, body.getString("access_token"), body.getString("refresh_token"), body.optLong("expires_in", 3_600))
    }

    internal class Reply(val status: Int, val body: JSONObject)

    /**
     * When ControlRetry asks for it, the request first goes over a validated underlay and falls
     * back to the normal path only on a network error. Otherwise it goes through the tunnel or
     * proxy, and a replayable request that fails with a network error is retried once over a
     * validated underlay.
     */
    private suspend fun request(
        path: String,
        bearer: String?,
        body: JSONObject,
        manager: Boolean = false,
        proxyPort: Int? = null,
        preferControlUnderlay: Boolean = false,
        recoveryHttp: Boolean = false,
    ): Reply {
        /**
         * Traffic counts as protected when the tunnel carries the app's HTTP or a proxy port is
         * given; the underlay retry below only applies to protected traffic.
         */
        val protected = Http.viaTunnel() || proxyPort != null
        val replaySafe = ControlRetry.canReplay(path, body)
        val preferredUnderlay = if (ControlRetry.preferUnderlay(path, body, preferControlUnderlay, protected)) validatedUnderlay() else null
        if (preferredUnderlay != null) {
            return try {
                EventLog.add("Contrôle Pro : priorité HTTPS sur réseau validé")
                requestOnce(path, bearer, body, manager, null, preferredUnderlay, true)
            } catch (error: ApiException) {
                if (error.code != "network") throw error
                requestOnce(path, bearer, body, manager, proxyPort, null, true, recoveryHttp)
            }
        }
        // Replayable requests through the tunnel or a proxy use the fast control path.
        val fastControl = replaySafe && protected
        try {
            return requestOnce(path, bearer, body, manager, proxyPort, null, fastControl, recoveryHttp)
        } catch (error: ApiException) {
            // Replay only a replayable request over a validated non-VPN underlay; without one, fail.
            if (error.code != "network" || !protected || !replaySafe) throw error
            val underlay = validatedUnderlay() ?: run {
                EventLog.add("Contrôle Pro : secours HTTPS indisponible · aucun réseau sous-jacent validé")
                throw error
            }
            EventLog.add("Contrôle Pro : secours HTTPS sur réseau validé (trafic applicatif uniquement)")
            // This retry goes straight over the underlay without the proxy port, and it always
            // uses the fast control path.
            return requestOnce(path, bearer, body, manager, null, underlay, true)
        }
    }

    /**
     * Runs the blocking sendRequest on the IO dispatcher, so callers on the main thread are not
     * blocked.
     */
    private suspend fun requestOnce(
        path: String,
        bearer: String?,
        body: JSONObject,
        manager: Boolean,
        proxyPort: Int?,
        underlay: Network?,
        fastControl: Boolean,
        recoveryHttp: Boolean = false,
    ): Reply = withContext(Dispatchers.IO) {
        sendRequest(path, bearer, manager, underlay, proxyPort, recoveryHttp, fastControl, body)
    }

    companion object {
        fun emailFor(username: String): String {
            val clean = username.trim().lowercase()
            return if (clean.contains('@')) clean else "$clean@accounts.example"
        }
    }
}
