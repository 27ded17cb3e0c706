package com.torbeza.vpn.auth

import android.content.Context
import android.content.SharedPreferences
import com.torbeza.vpn.local.SecurePrefs
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Sessions multi-comptes : tous les jetons sont cloisonnés par utilisateur. */
class AuthStore(ctx: Context) {
    /**
     * Every entry lives in this one store: entries tied to an account go through key() and carry a
     * "u:<user>:" prefix, while device-wide entries such as device_uid, vpn_profile_id, accounts
     * and the ip_ entries have no prefix and survive account removal.
     */
    private val prefs = SecurePrefs.open(ctx, "kala_pro_auth_v1")

    /** Si aucun propriétaire de session VPN n'est enregistré, un profil non local
     *  est attribué au compte actif. */
    init {
        // This runs only while no vpn_owner entry exists, so once an owner is written it is never
        // recomputed here; if activeUser is empty at that moment, an empty owner is stored and the
        // check no longer fires.
        if (!prefs.contains("vpn_owner")) {
            val profileId = vpnProfileId
            if (profileId != null && !profileId.startsWith("local:")) {
                prefs.edit().putString("vpn_owner", activeUser).apply()
            }
        }
    }

    /**
     * An empty string means no account is active; the setter is private, so only activate,
     * switchTo and removeAccount change it.
     */
    var activeUser: String
        get() = prefs.getString("active_user", "") ?: ""
        private set(v) = prefs.edit().putString("active_user", v).apply()

    /** Identité distincte des comptes VPN, stockée dans la même mémoire chiffrée. */
    fun journalOwner(id: String) = "@journal:" + id.trim().lowercase()

    /** Dernier administrateur de journal sélectionné. */
    var selectedJournalAdmin: String?
        get() = prefs.getString("journal_selected", null)
        set(v) = prefs.edit().putString("journal_selected", v).apply()

    /**
     * Only the three token entries are removed; any other entry stored under this journal owner is
     * left in place.
     */
    fun clearJournalSession(id: String) {
        val owner = journalOwner(id)
        prefs.edit()
            .remove(key("access", owner))
            .remove(key("refresh", owner))
            .remove(key("access_exp", owner))
            .apply()
    }

    /**
     * The stored set is copied with toSet, and rememberAdmin and forgetAdmin always write a new
     * set built with + or -, so the set returned by the store is never modified in place.
     */
    val rememberedAdmins: Set<String>
        get() = prefs.getStringSet("admin_identifiers", emptySet())?.toSet() ?: emptySet()

    fun rememberAdmin(id: String) =
        prefs.edit().putStringSet("admin_identifiers", rememberedAdmins + id).apply()

    /**
     * The session is cleared before the identifier is dropped from the set; the selection is reset
     * only when it equals id exactly as given.
     */
    fun forgetAdmin(id: String) {
        clearJournalSession(id)
        if (selectedJournalAdmin == id) selectedJournalAdmin = null
        prefs.edit().putStringSet("admin_identifiers", rememberedAdmins - id).apply()
    }

    /**
     * Accounts are kept as one comma-joined string, and blank pieces are filtered out, so a
     * missing or empty entry yields an empty list.
     */
    val accounts: List<String> get() =
        (prefs.getString("accounts", "") ?: "").split(',').filter { it.isNotBlank() }

    /**
     * distinct keeps the first occurrence, so activating an account that is already listed neither
     * duplicates it nor moves it.
     */
    private fun saveAccounts(list: List<String>) =
        prefs.edit().putString("accounts", list.distinct().joinToString(",")).apply()

    /** Clé namespacée sur l'utilisateur actif : rien ne fuit d'un compte à l'autre. */
    private fun key(name: String, user: String = activeUser) = "u:$user:$name"

    /** Bascule sur ce compte et l'ajoute à la liste des comptes. */
    fun activate(username: String) {
        // Names are trimmed and lowercased, so " Bob" and "bob" refer to the same account and the
        // same key scope.
        val u = username.trim().lowercase()
        saveAccounts(accounts + u)
        activeUser = u
        // The normalised name is also written as rememberedUsername.
        prefs.edit().putString("username", u).apply()
    }

    /** Reprend un compte déjà connecté (aucun mot de passe demandé). */
    fun switchTo(username: String): Boolean {
        // Only an account that still holds a refresh token counts as signed in; the name is used
        // as given, without normalisation, so it must match the stored lowercase form.
        if (prefs.getString(key("refresh", username), null) == null) return false
        activeUser = username
        return true
    }

    @Synchronized
    fun removeAccount(username: String) {
        val editor = prefs.edit()
        // key("", username) yields the scope "u:<name>:", which covers tokens, caches, cfg_
        // entries and cfg_generation for that account only.
        val scope = key("", username)
        prefs.all.keys.filter { it.startsWith(scope) }.forEach { editor.remove(it) }
        editor.apply()
        val left = accounts - username
        saveAccounts(left)
        if (activeUser == username) {
            // The next active account is the first remaining one that still has a refresh token,
            // otherwise none; for example, after removing a from [a, b, c], where b has no refresh
            // token and c has one, c becomes active.
            activeUser = left.firstOrNull { prefs.getString(key("refresh", it), null) != null } ?: ""
        }
    }

    /**
     * Like the next two properties, this reads under activeUser, so switching accounts changes
     * what it returns.
     */
    var accessToken: String?
        get() = prefs.getString(key("access"), null)
        private set(v) = prefs.edit().putString(key("access"), v).apply()

    var refreshToken: String?
        get() = prefs.getString(key("refresh"), null)
        private set(v) = prefs.edit().putString(key("refresh"), v).apply()

    /**
     * This is an absolute expiry time in epoch milliseconds, and it is 0 when no token has been
     * saved.
     */
    var accessExpiresAt: Long
        get() = prefs.getLong(key("access_exp"), 0L)
        private set(v) = prefs.edit().putLong(key("access_exp"), v).apply()

    var rememberedUsername: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()

    /**
     * The UUID is generated once, on first read, and is shared by all accounts; because it has no
     * account prefix, removeAccount never deletes it.
     */
    val deviceUid: String get() {
        var uid = prefs.getString("device_uid", null)
        if (uid == null) {
            uid = UUID.randomUUID().toString()
            prefs.edit().putString("device_uid", uid).apply()
        }
        return uid
    }

    /**
     * This cache is scoped to the active account, as is the account cache below.
     */
    var profilesCache: String?
        get() = prefs.getString(key("profiles_cache"), null)
        set(v) = prefs.edit().putString(key("profiles_cache"), v).apply()

    var accountCache: String?
        get() = prefs.getString(key("account_cache"), null)
        set(v) = prefs.edit().putString(key("account_cache"), v).apply()

    /** Nom affiché pour l'utilisateur [username], en offline. */
    fun accountLabel(username: String): String {
        // The display name is taken from the cached account JSON; it is rejected if blank, the
        // string "null", or "ac-" prefixed, and malformed JSON is absorbed by runCatching, so the
        // method never throws.
        val dn = runCatching {
            JSONObject(prefs.getString(key("account_cache", username), "{}") ?: "{}")
                .optString("display_name").trim()
        }.getOrNull().takeIf { !it.isNullOrBlank() && it != "null" && !it.startsWith("ac-") }
        if (dn != null) return dn
        // For example, "ac-7f" with no usable display name gives "Compte par code", while "bob"
        // gives "bob".
        return username.takeUnless { it.startsWith("ac-") } ?: "Compte par code"
    }

    /** Config en cache pour un profil donné, pour l'utilisateur [owner]. */
    fun configCache(profileId: String, owner: String = activeUser): String? =
        prefs.getString(key("cfg_$profileId", owner), null)

    /** Version des droits d'un compte ; incrémentée à chaque renouvellement ou invalidation. */
    fun cacheGeneration(owner: String): Long = prefs.getLong(key("cfg_generation", owner), 0L)

    /**
     * This reads the cache of the given owner whatever the active account is, as does the profiles
     * variant below.
     */
    fun accountCacheFor(owner: String): String? =
        prefs.getString(key("account_cache", owner), null)

    fun profilesCacheFor(owner: String): String? =
        prefs.getString(key("profiles_cache", owner), null)

    /**
     * The caller is meant to capture the generation before fetching; if an invalidation or renewal
     * has since bumped it, or the session is gone, the write is refused. For example, a fetch
     * started at generation 3 followed by invalidateManaged (which sets 4) makes this return
     * false. commit() makes the Boolean reflect the write itself.
     */
    @Synchronized
    fun saveConfigCache(
        profileId: String,
        json: String,
        owner: String = activeUser,
        generation: Long = cacheGeneration(owner),
    ): Boolean = generation == cacheGeneration(owner) && hasSession(owner) &&
        prefs.edit().putString(key("cfg_$profileId", owner), json).commit()

    /**
     * This follows the same rule as saveConfigCache: a stale generation or a missing session
     * returns false and writes nothing.
     */
    @Synchronized
    fun saveAccountCache(
        json: String,
        owner: String,
        generation: Long = cacheGeneration(owner),
    ): Boolean = generation == cacheGeneration(owner) && hasSession(owner) &&
        prefs.edit().putString(key("account_cache", owner), json).commit()

    @Synchronized
    fun saveProfilesCache(
        json: String,
        owner: String,
        generation: Long = cacheGeneration(owner),
    ): Boolean {
        // The generation and session check comes first, so a stale call never parses or writes
        // anything.
        if (generation != cacheGeneration(owner) || !hasSession(owner)) return false
        // Malformed JSON, a missing "profiles" array or a profile without "id" throws here, before
        // any edit is committed.
        val ids = JSONObject(json).getJSONArray("profiles")
            .let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("id") }.toSet() }
        val editor = prefs.edit().putString(key("profiles_cache", owner), json)
        prefs.all.keys
            .filter {
                // The new list is written and, in the same commit, every cfg_ entry of a profile
                // that is no longer listed is dropped, while cfg_generation is spared; for
                // example, with ids {p1}, cfg_p2 is removed and cfg_p1 is kept.
                it.startsWith(key("cfg_", owner)) && it != key("cfg_generation", owner) &&
                    it.removePrefix(key("cfg_", owner)) !in ids
            }
            .forEach(editor::remove)
        return editor.commit()
    }

    /** Remplace de façon atomique le compte et une config reconduits. */
    @Synchronized
    fun saveRenewedRights(
        owner: String,
        profileId: String,
        generation: Long,
        expectedAccount: String?,
        expectedConfig: String?,
        account: String,
        config: String,
    ): Boolean {
        // This is a compare-and-swap: besides the generation and the session, both the cached
        // account and the config must still equal what the caller read, and a null expected value
        // means the entry must be absent.
        if (generation != cacheGeneration(owner) || !hasSession(owner) ||
            accountCacheFor(owner) != expectedAccount ||
            configCache(profileId, owner) != expectedConfig
        ) return false
        // A successful commit raises the generation, so any other pending save that still holds
        // the old generation now fails.
        return prefs.edit()
            .putString(key("account_cache", owner), account)
            .putString(key("cfg_$profileId", owner), config)
            .putLong(key("cfg_generation", owner), generation + 1)
            .commit()
    }

    /** Le serveur confirme une perte de droits : vide les configs en cache concernées
     *  et met à jour le statut du compte. */
    @Synchronized
    fun invalidateManaged(owner: String, profileId: String?, code: String) {
        // A blank owner would address the "u::" scope, so the call does nothing.
        if (owner.isBlank()) return
        val generationKey = key("cfg_generation", owner)
        // The generation is bumped in the same commit as the removals, so any save that started
        // earlier is refused afterwards.
        val editor = prefs.edit().putLong(generationKey, cacheGeneration(owner) + 1)
        // A null profileId means all rights are lost: every config goes, the profile list becomes
        // empty and, for the known codes, the account status is rewritten.
        if (profileId == null) {
            prefs.all.keys
                .filter { it.startsWith(key("cfg_", owner)) && it != generationKey }
                .forEach(editor::remove)
            editor.putString(key("profiles_cache", owner), """{"profiles":[]}""")
            val status = when (code) {
                "user_suspended" -> "suspended"
                "user_expired", "access_code_inactive" -> "expired"
                else -> null
            }
            status?.let {
                runCatching {
                    val account = JSONObject(accountCacheFor(owner) ?: "{}").put("status", it)
                    // The account cache is rewritten only when it parsed and holds a username;
                    // otherwise it is left untouched.
                    if (account.has("username")) {
                        editor.putString(key("account_cache", owner), account.toString())
                    }
                }
            }
        } else {
            editor.remove(key("cfg_$profileId", owner))
            // With "config_changed" the profile stays listed and only its config is dropped; any
            // other code also removes it from the cached list.
            if (code != "config_changed") {
                val current = runCatching {
                    JSONObject(profilesCacheFor(owner) ?: "{}").getJSONArray("profiles")
                }.getOrNull()
                val kept = JSONArray()
                // If the cached list is absent or unparseable, current is null and an empty list
                // is written.
                for (i in 0 until (current?.length() ?: 0)) {
                    val item = current?.optJSONObject(i)
                    if (item != null && item.optString("id") != profileId) kept.put(item)
                }
                editor.putString(
                    key("profiles_cache", owner),
                    JSONObject().put("profiles", kept).toString(),
                )
            }
        }
        // A failed commit throws IllegalStateException, so callers never continue on a partly
        // applied invalidation.
        if (!editor.commit()) error("Cache sécurisé non modifié")
    }

    /** Cache of resolved IPs keyed by hostname. */
    fun cachedIp(host: String): String? = prefs.getString("ip_$host", null)
    /**
     * The timestamp is in epoch milliseconds, and ipTime returns 0 when no IP was ever saved for
     * that host.
     */
    fun saveIp(host: String, ip: String) =
        prefs.edit().putString("ip_$host", ip).putLong("ipts_$host", System.currentTimeMillis()).apply()
    fun ipTime(host: String): Long = prefs.getLong("ipts_$host", 0L)
    fun forgetIp(host: String) = prefs.edit().remove("ipts_$host").apply()

    /** Profil actuellement lié à ce téléphone, indépendant du compte. */
    var vpnProfileId: String?
        get() = prefs.getString("vpn_profile_id", null)
        set(v) {
            val e = prefs.edit()
            // Assigning null removes the entry, so the getter then returns null.
            if (v == null) e.remove("vpn_profile_id") else e.putString("vpn_profile_id", v)
            e.apply()
        }

    /** Dernier profil choisi ; n'est pas effacé à la déconnexion. */
    var lastSelected: String?
        get() = prefs.getString("last_selected", null)
        set(v) { if (v != null) prefs.edit().putString("last_selected", v).apply() }

    /** Nom du profil lié. */
    var vpnProfileName: String
        get() = prefs.getString("vpn_profile_name", "") ?: ""
        set(v) = prefs.edit().putString("vpn_profile_name", v).apply()

    var localMode: Boolean
        get() = prefs.getBoolean("local_mode", false)
        set(v) = prefs.edit().putBoolean("local_mode", v).apply()

    /** Compte propriétaire de la session VPN (liée à ce compte uniquement). */
    var vpnOwner: String
        get() = prefs.getString("vpn_owner", null)
            ?: (if (vpnProfileId?.startsWith("local:") == false) activeUser else "")
        set(v) = prefs.edit().putString("vpn_owner", v).apply()

    fun accessTokenFor(owner: String): String? = prefs.getString(key("access", owner), null)
    fun refreshTokenFor(owner: String): String? = prefs.getString(key("refresh", owner), null)
    fun accessExpiresAtFor(owner: String): Long = prefs.getLong(key("access_exp", owner), 0L)
    /**
     * A blank owner never has a session; the refresh token alone marks one, even if the access
     * token has expired.
     */
    fun hasSession(owner: String = activeUser): Boolean =
        owner.isNotBlank() && refreshTokenFor(owner) != null

    /** Enregistre les jetons du compte [owner]. */
    @Synchronized
    fun saveTokensFor(owner: String, access: String, refresh: String, expiresInSec: Long) {
        // A blank owner throws IllegalArgumentException, which also covers saveTokens when no
        // account is active.
        require(owner.isNotBlank())
        prefs.edit()
            .putString(key("access", owner), access)
            .putString(key("refresh", owner), refresh)
            .putLong(key("access_exp", owner), System.currentTimeMillis() + expiresInSec * 1000)
            .apply()
    }

    /** Compare-and-swap: une déconnexion ou une reconnexion plus récente gagne
     *  toujours sur un refresh encore en vol. */
    @Synchronized
    fun replaceTokensIfCurrent(
        owner: String, expectedRefresh: String,
        access: String, refresh: String, expiresInSec: Long,
    ): Boolean {
        // If a logout removed the refresh token, or a login replaced it, while a refresh started
        // with R1 was in flight, the stored value no longer equals R1, so the stale result is
        // dropped instead of restoring a session.
        if (refreshTokenFor(owner) != expectedRefresh) return false
        saveTokensFor(owner, access, refresh, expiresInSec)
        return true
    }

    @Synchronized
    fun invalidateTokensIfCurrent(owner: String, expectedRefresh: String) {
        // A newer login's tokens differ from expectedRefresh, so they are kept.
        if (refreshTokenFor(owner) != expectedRefresh) return
        prefs.edit().remove(key("access", owner)).remove(key("refresh", owner))
            .remove(key("access_exp", owner)).apply()
    }

    /** Enregistre les tokens pour le compte actif. */
    fun saveTokens(access: String, refresh: String, expiresInSec: Long) {
        saveTokensFor(activeUser, access, refresh, expiresInSec)
    }

    /** Déconnecte le compte actif (les autres restent en mémoire). */
    fun clear() {
        val user = activeUser
        // With no active account, only the device-wide profile link is removed.
        if (user.isBlank()) {
            // Pas de compte : on ne fait que retirer le lien VPN, sans risque.
            prefs.edit().remove("vpn_profile_id").apply()
            return
        }
        // This drops every entry of that account and moves activeUser to the next signed-in
        // account, if any; vpn_profile_id and the other device-wide entries are kept.
        removeAccount(user)
    }

    /** Migration : l'ancienne structure à clé unique devient un compte à part entière. */
    private fun migrateLegacy() {
        if (prefs.getString("refresh", null) == null) return
        val user = (prefs.getString("username", "") ?: "").ifBlank { "compte" }.lowercase()
        val editor = prefs.edit()
        for (base in listOf("access", "refresh", "access_exp", "profiles_cache", "account_cache")) {
            val value = prefs.all[base] ?: continue
            when (value) {
                is String -> editor.putString("u:$user:$base", value)
                is Long -> editor.putLong("u:$user:$base", value)
            }
            editor.remove(base)
        }
        prefs.all.keys.filter { it.startsWith("cfg_") }.forEach { old ->
            (prefs.all[old] as? String)?.let { editor.putString("u:$user:$old", it) }
            editor.remove(old)
        }
        editor.putString("accounts", user).putString("active_user", user)
        editor.apply()
    }
}
