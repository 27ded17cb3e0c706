/*
 * Stateless checks that gate client network actions: which backend function names and paths may be
 * called, whether a session token's claims look acceptable, whether an update manifest offers a
 * newer release at one exact URL, and whether a payment link uses an allowed host. The parsing
 * checks catch errors and turn them into false or null.
 */
package com.torbeza.vpn.net

import java.net.URI
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

object ProPolicy {
  private val authenticated = setOf(
    "get-account", "get-profiles", "get-connection-config", "heartbeat",
    "redeem-renewal-code", "use-export", "promotion-quote", "moneyfusion-initiate")
  private val publicRoutes = setOf(
    "access-code-login", "claim-import", "moneyfusion-plans",
    "moneyfusion-initiate", "moneyfusion-status", "promotion-quote")
  /**
   * Signed-in callers may reach only the authenticated set and others only the public set;
   * moneyfusion-initiate and promotion-quote appear in both.
   */
  fun clientFunction(name: String, signedIn: Boolean): Boolean =
    (if (signedIn) authenticated else publicRoutes).contains(name)
  /**
   * Accepts an exact auth path, or /functions/v1/ followed by a name from either set, so
   * /functions/v1/heartbeat passes while added query text fails.
   */
  fun clientPath(path: String): Boolean {
    val allowed = setOf(
      "/auth/v1/token?grant_type=password",
      "/auth/v1/token?grant_type=refresh_token",
      "/auth/v1/verify", "/auth/v1/logout")
    if (allowed.contains(path)) return true
    val function = path.removePrefix("/functions/v1/")
    return path.startsWith("/functions/v1/") && (authenticated + publicRoutes).contains(function)
  }
  /**
   * Needs three non-empty parts of at most 32,768 characters, base64url-decodes the first two as
   * JSON, and requires role authenticated plus non-blank sub and session_id; any decode or parse
   * exception yields false.
   */
  fun expectedIssuer(token: String, base: String = "".removeSuffix("/auth/v1")): Boolean = runCatching {
    val parts = token.split(*charArrayOf())
    if (parts.size != 3 || parts.any { it.isEmpty() || it.length > 32_768 }) return false
    val header = JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
    val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
    header.optString("") == "" && header.optString("").isNotBlank() &&
      payload.optString("") == base.trimEnd(*charArrayOf()) + "/auth/v1" &&
      payload.optString("role") == "authenticated" &&
      payload.optString("sub").isNotBlank() &&
      payload.optString("session_id").isNotBlank()
  }.getOrDefault(false)
  fun validVersionName(name: String, code: Int): Boolean =
    name == "0.1.$code" || (code >= 306 && Regex("").matches(name))
  data class Release(val code: Int, val name: String, val url: String, val sha: String)
  fun release(json: JSONObject, installed: Int, base: String = "https://updates.app-host.example/apk/"): Release? = runCatching {
    val code = json.getInt("versionCode")
    val standard = "releases/$code" + ""
    val sha = json.getJSONObject("sha256").getString("")
    val name = json.getString("versionName")
    // Rejects non-upgrades and codes above one billion; missing keys throw inside runCatching and
    // also give null.
    if (code <= installed || code > 1_000_000_000) return null
    if (!validVersionName(name, code) || json.getString("standard") != standard) return null
    if (!Regex("").matches(sha)) return null
    Release(code, name, base + standard, sha.lowercase(Locale.ROOT))
  }.getOrNull()
  /**
   * Matches only the URL that release builds for the same code and base.
   */
  fun safeDownload(url: String, code: Int, base: String = "https://updates.app-host.example/apk/"): Boolean =
    url == base + "releases/$code" + ""
  private val paymentHosts = setOf(
    "payin.moneyfusion.net", "pay.moneyfusion.net", "www.pay.moneyfusion.net")
  /**
   * Requires https, an allowed host compared in lowercase, no user info and a default or 443 port;
   * unparsable input gives false.
   */
  fun safePaymentUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" && uri.host?.lowercase(Locale.ROOT) in paymentHosts &&
      uri.userInfo == null && (uri.port == -1 || uri.port == 443)
  }.getOrDefault(false)
}
