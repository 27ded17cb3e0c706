/*
 * Turns share links for vmess, vless, trojan, shadowsocks, ssh and slowdns into a Draft, which
 * holds a display name, a protocol tag and a JSONObject of settings. It also builds ssh and
 * slowdns links from form fields. parse picks a private parser by scheme prefix. The URI-based
 * parsers go through uri, query and frag, while vmess and shadowsocks decode base64 bodies through
 * b64. Every parser passes its fields to cfg, so absent settings are left out of the JSON rather
 * than stored as empty values.
 */
package com.torbeza.vpn.local

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

object LinkParser {

    /**
     * vmess drops "auto" even though it is listed, so only an explicit non-auto cipher from "scy"
     * reaches the config.
     */
    private val VMESS_CIPHERS = setOf("auto", "aes-128-gcm", "chacha20-poly1305", "none", "zero")

    data class Draft(val name: String, val protocol: String, val cfg: JSONObject)

    fun parse(raw: String): Draft? = try {
        val l = raw.trim()
        when {
            l.startsWith("vmess://") -> vmess(l)
            l.startsWith("vless://") -> vless(l)
            l.startsWith("trojan://") -> trojan(l)
            l.startsWith("ss://") -> shadowsocks(l)
            l.startsWith("ssh://") -> ssh(l)
            l.startsWith("slowdns://") -> slowdns(l)
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    // Decodes URL-safe or standard base64, with or without padding.
    private fun b64(s: String): String {
        // Mapping '-' and '_' back lets one decoder read both alphabets. Padding rounds the length
        // up to a multiple of four: 6 chars gives (6+3)/4*4 = 8, adding "==". The MIME decoder
        // skips characters outside the alphabet, such as line breaks.
        val t = s.replace('-', '+').replace('_', '/')
        return String(Base64.getMimeDecoder().decode(t.padEnd((t.length + 3) / 4 * 4, '=')))
    }

    private fun dec(s: String?) = URLDecoder.decode(s ?: "", "UTF-8")

    /**
     * Pairs without '=' are dropped, only values are URL-decoded, and a repeated key keeps its
     * last value. Example: "a=1&b&c=x%20y" gives {a=1, c="x y"}.
     */
    private fun query(u: URI): Map<String, String> =
        (u.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.split("=", limit = 2).let { p -> p[0] to dec(p[1]) } }

    // Drops the fragment and escapes characters in the query that java.net.URI rejects.
    private fun uri(l: String): URI {
        // Only the text from '?' on is escaped, so the brackets of an IPv6 host in the authority
        // stay as URI expects.
        val cleaned = l.substringBefore('#').trim()
        val clean = cleaned.indexOf('?').takeIf { it >= 0 }?.let { split ->
            val prefix = cleaned.substring(0, split)
            val suffix = cleaned.substring(split)
                .replace("[", "%5B")
                .replace("]", "%5D")
                .replace(" ", "%20")
            "$prefix$suffix"
        } ?: cleaned
        return URI(clean)
    }

    /**
     * The name is the decoded text after the first '#'. The fallback is used when there is no '#'
     * or that text is blank.
     */
    private fun frag(l: String, fallback: String): String =
        when {
            '#' !in l -> fallback
            else -> dec(l.substringAfter('#')).trim().ifBlank { fallback }
        }

    // Builds a config object, skipping null, empty, zero and false values.
    private fun cfg(vararg p: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        // A port of 0, an alterId of 0 and an allowInsecure of false never appear, so readers must
        // treat a missing key as its default.
        for ((k, v) in p) if (v != null && v != "" && v != 0 && v != false) o.put(k, v)
        return o
    }

    private fun vmess(l: String): Draft {
        // The body is base64 of a JSON object. "add", "id" and "port" are required. "port" may be
        // a number or a string because it is read through toString.
        val o = JSONObject(b64(l.removePrefix("vmess://")))
        val host = o.getString("add")
        val tls = o.optString("tls") == "tls"
        val sni = o.optString("sni")
        val scy = o.optString("scy")
        // Either flag counts when it is "1" or "true". An SNI that matches neither "add" nor the
        // "host" header also counts, for example add "a.com", sni "b.com" gives true. Unlike
        // spoofedSni, no subdomain allowance is made here.
        val insecure = listOf("1", "true").contains(o.optString("allowInsecure")) ||
            listOf("1", "true").contains(o.optString("insecure")) ||
            (tls && sni.isNotBlank() && !sni.equals(host, true) && !sni.equals(o.optString("host"), true))
        val cfg = cfg(
            "host" to host, "port" to o.get("port").toString().toInt(),
            "uuid" to o.getString("id"), "network" to o.optString("net", "tcp"),
            "security" to if (tls) "tls" else "none", "sni" to sni,
            "allowInsecure" to insecure,
            "alpn" to o.optString("alpn"),
            "cipher" to if (scy in VMESS_CIPHERS && scy != "auto") scy else null,
            "path" to o.optString("path"), "hostHeader" to o.optString("host"),
            "alterId" to o.optInt("aid", 0), "fingerprint" to o.optString("fp")
        )
        return Draft(o.optString("ps").ifBlank { host }, "vmess", cfg)
    }

    // True when TLS is used with an SNI unrelated to the host or host header.
    private fun spoofedSni(security: String?, sni: String?, host: String?, hostHeader: String?): Boolean {
        // All comparisons ignore case. Example: host "cdn.example.com" with sni "example.com"
        // passes sameBase and gives false, while sni "other.net" gives true.
        if (security != "tls" || sni.isNullOrBlank()) return false
        val sameTarget = sni.equals(host, true) || sni.equals(hostHeader, true)
        val sameBase = host?.endsWith(".$sni", true) == true || hostHeader?.endsWith(".$sni", true) == true
        return !sameTarget && !sameBase
    }

    private fun vless(l: String): Draft {
        val u = uri(l); val q = query(u)
        val cfg = cfg(
            "host" to u.host, "port" to u.port, "uuid" to dec(u.userInfo),
            "network" to (q["type"] ?: "tcp"), "security" to (q["security"] ?: "none"),
            "sni" to q["sni"], "path" to (q["path"] ?: q["serviceName"]),
            "hostHeader" to q["host"],
            "allowInsecure" to (q["allowInsecure"] == "1" || spoofedSni(q["security"], q["sni"], u.host, q["host"])),
            "fingerprint" to q["fp"], "alpn" to q["alpn"],
            "httpProxy" to q["proxy"], "httpProxyPayload" to q["proxyPayload"]
        )
        return Draft(frag(l, u.host), "vless", cfg)
    }

    private fun trojan(l: String): Draft {
        val u = uri(l); val q = query(u)
        val cfg = cfg(
            "host" to u.host, "port" to u.port, "password" to dec(u.userInfo),
            "network" to (q["type"] ?: "tcp"), "security" to (q["security"] ?: "tls"),
            "sni" to q["sni"], "path" to q["path"], "hostHeader" to q["host"],
            "allowInsecure" to (
                q["allowInsecure"] == "1" ||
                    spoofedSni(q["security"] ?: "tls", q["sni"], u.host, q["host"])
                ),
            "fingerprint" to q["fp"], "alpn" to q["alpn"]
        )
        return Draft(frag(l, u.host), "trojan", cfg)
    }

    private fun shadowsocks(l: String): Draft {
        val body = l.removePrefix("ss://")
        // The name is decoded directly from after '#' rather than through frag. A blank name falls
        // back to the host below.
        val name = dec(body.substringAfter('#', ""))
        // The query and a trailing slash are removed before any base64 decoding.
        val main = body.substringBefore('#').substringBefore('?').removeSuffix("/")
        // Either base64(method:password)@host:port or base64 of the whole thing.
        val userinfo = if ('@' in main)
            "${b64(main.substringBefore('@'))}@${main.substringAfter('@')}" else b64(main)
        // The last '@' is used, so an '@' inside the password does not split there. With no '@',
        // substring throws and parse returns null.
        val at = userinfo.lastIndexOf('@')
        val mc = userinfo.substring(0, at)
        val hp = userinfo.substring(at + 1)
        // The host is everything before the last ':' with brackets trimmed, so "[::1]:8388" gives
        // host "::1" and port 8388.
        val host = hp.substringBeforeLast(':').trim('[', ']')
        val cfg = cfg(
            "host" to host, "port" to hp.substringAfterLast(':').toInt(),
            "method" to mc.substringBefore(':'), "password" to mc.substringAfter(':')
        )
        return Draft(name.ifBlank { host }, "shadowsocks", cfg)
    }

    private fun ssh(l: String): Draft {
        // The raw user info is split at the first ':' before decoding, so an encoded "%3A" stays
        // inside the username instead of splitting it.
        val u = uri(l); val userInfo = u.rawUserInfo ?: ""
        val q = query(u)
        val requestedTransport = q["transport"]?.lowercase(Locale.ROOT)
        // An explicit transport wins. An unknown or missing value falls back to "tls" when
        // security is tls/ssl or an SNI is given, and otherwise to null, which leaves the key out.
        val transport = when (requestedTransport) {
            "direct", "tcp" -> "direct"
            "ssl", "tls" -> "tls"
            "ws" -> "ws"
            else -> if (q["security"] in listOf("tls", "ssl") || !q["sni"].isNullOrBlank()) "tls" else null
        }
        val cfg = cfg(
            "host" to u.host, "port" to if (u.port > 0) u.port else 22,
            "username" to dec(userInfo.substringBefore(':')),
            "password" to dec(userInfo.substringAfter(':', "")),
            "transport" to transport, "sni" to q["sni"],
            "payload" to q["payload"], "udpgw" to q["udpgw"]?.toIntOrNull()
        )
        return Draft(frag(l, u.host), "ssh", cfg)
    }

    private fun slowdns(l: String): Draft {
        val u = uri(l); val rawUserInfo = u.rawUserInfo ?: ""
        val q = query(u)
        val cfg = cfg(
            "host" to u.host, "port" to if (u.port > 0) u.port else 22,
            "username" to dec(rawUserInfo.substringBefore(':')),
            "password" to dec(rawUserInfo.substringAfter(':', "")),
            "nsDomain" to q["ns"], "pubKey" to q["pubkey"],
            "dnsResolver" to (q["resolver"] ?: "8.8.8.8:53"), "udpgw" to q["udpgw"]?.toIntOrNull()
        )
        // The name falls back to the ns domain before the host.
        return Draft(frag(l, q["ns"] ?: u.host), "slowdns", cfg)
    }

    /**
     * URLEncoder writes spaces as '+' and a literal '+' as "%2B", so the replace only turns spaces
     * into "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun slowdnsLink(
        user: String,
        password: String,
        host: String,
        port: Int,
        ns: String,
        pubKey: String,
        resolver: String,
        name: String,
        udpgw: Int = 0
    ): String {
        val u = enc(user); val p = enc(password)
        val h = host.trim().let { if (':' in it && !it.startsWith("[")) "[$it]" else it }
        val n = enc(ns.trim())
        val k = enc(pubKey.trim())
        val r = enc(resolver.trim().ifBlank { "8.8.8.8:53" })
        // udpgw is written only when it is in 1..65535, so the default 0 leaves it out and parsing
        // yields no udpgw.
        val g = if (udpgw in 1..65535) "&udpgw=$udpgw" else ""
        val suffix = if (name.isBlank()) "" else "#${enc(name.trim())}"
        // enc escapes ':' in user and password, so slowdns parsing splits them correctly at the
        // one literal ':'.
        return "slowdns://$u:$p@$h:$port?ns=$n&pubkey=$k&resolver=$r$g$suffix"
    }

    fun sshLink(
        user: String,
        password: String,
        host: String,
        port: Int,
        transport: String,
        sni: String,
        payload: String,
        name: String,
        udpgw: Int = 0
    ): String {
        // Throws IllegalArgumentException for a blank host or user, an empty password, or a port
        // outside 1..65535.
        require(host.isNotBlank() && port in 1..65535 && user.isNotBlank() && password.isNotEmpty())
        val normalizedTransport = when (transport.trim().lowercase(Locale.ROOT)) {
            "direct", "tcp" -> "direct"
            "tls", "ssl" -> "tls"
            "ws" -> "ws"
            "", "auto" -> if (sni.isNotBlank()) "tls" else "direct"
            else -> throw IllegalArgumentException("Transport SSH invalide")
        }
        // IPv6 literals need brackets in the authority.
        val h = host.trim().let { if (':' in it && !it.startsWith("[")) "[$it]" else it }
        val u = enc(user); val p = enc(password)
        val s = if (sni.isBlank()) "" else "&sni=${enc(sni.trim())}"
        val pl = if (payload.isBlank()) "" else "&payload=${enc(payload)}"
        val g = if (udpgw in 1..65535) "&udpgw=$udpgw" else ""
        val n = if (name.isBlank()) "" else "#${enc(name.trim())}"
        // The transport is always written, so parsing this link never reaches the parser's
        // fallback branch.
        return "ssh://$u:$p@$h:$port?transport=$normalizedTransport$s$pl$g$n"
    }

    data class Access(val host: String, val port: Int, val user: String, val password: String)

    // Parses "host[:port]@user:password"; the port defaults to 22.
    fun parseAccess(text: String): Access? {
        val l = text.trim()
        /**
         * A missing '@', or one at index 0, gives null. The first '@' is used, so the password may
         * contain '@'.
         */
        val at = l.indexOf('@').takeIf { it > 0 } ?: return null
        val left = l.substring(0, at)
        val right = l.substring(at + 1)
        val host = left.substringBefore(':').trim()
        /**
         * "h:2222@u:p" gives port 2222, and "h:x@u:p" gives null.
         */
        val port = if (':' in left) left.substringAfter(':').trim().toIntOrNull() ?: return null else 22
        if (host.isEmpty() || port !in 1..65535 || ':' !in right) return null
        /**
         * The password is everything after the first ':', so it may contain ':' or be empty, as in
         * "h@u:".
         */
        return Access(host, port, right.substringBefore(':'), right.substringAfter(':'))
    }
}
