/*
 * Builds a plain-text report of one HTTP request, made either straight to the host or through a
 * SOCKS proxy on localhost. The URL is normalised first, addresses are looked up only on the
 * direct path, then one connection with fixed timeouts and redirects turned off is opened and
 * timed. Any exception adds a failure line to the text built so far instead of escaping, so the
 * caller always gets a string.
 */
package com.torbeza.vpn.tools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/**
 * Interroger un hôte : résolution d'IP + requête HTTP (méthode, headers, corps).
 *
 * Chemin direct = `Proxy.NO_PROXY`, chemin via le VPN = proxy SOCKS local (127.0.0.1:port).
 * On lit le statut, les headers et le début du corps.
 */
object HostCheck {

    suspend fun run(
        url: String,
        method: String,
        headerLines: String,
        viaProxy: Boolean,
        socksPort: Int,
    ): String = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        try {
            val target = URL(if (url.contains("://")) url.trim() else "https://" + url.trim())
            sb.appendLine("URL : $target")
            // On the proxy path no local lookup is made, so the report has no IP line.
            if (viaProxy) sb.appendLine("Chemin : via le VPN (proxy local)")
            else sb.appendLine(
                "IP : " + runCatching {
                    InetAddress.getAllByName(target.host).joinToString(", ") { it.hostAddress ?: "" }
                }.getOrElse { "résolution impossible (${it.javaClass.simpleName})" }
            )

            val proxy = if (viaProxy) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            else Proxy.NO_PROXY
            val conn = (target.openConnection(proxy) as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx status and its headers are reported as they
                // come.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = method
                // Only lines containing ": " count, so "Accept: text/html" sets Accept to
                // "text/html" and other lines are dropped.
                headerLines.lines().map { it.trim() }.filter { ": " in it }.forEach {
                    setRequestProperty(it.substringBefore(": "), it.substringAfter(": "))
                }
                if (method == "POST") { doOutput = true; setFixedLengthStreamingMode(0) }
            }
            val t0 = System.currentTimeMillis()
            // Reading responseCode sends the request, so the timing covers connecting and waiting
            // for the status line.
            val code = conn.responseCode
            val ms = System.currentTimeMillis() - t0
            sb.appendLine("Réponse : HTTP $code ${conn.responseMessage ?: ""} (${ms} ms)")
            // The null key holds the status line and is skipped, and at most 14 headers are
            // listed.
            conn.headerFields.filterKeys { it != null }.entries.take(14).forEach {
                sb.appendLine("  ${it.key}: ${it.value.joinToString(", ")}")
            }
            if (method != "HEAD") {
                val body = runCatching {
                    // For status 400 and above the body is read from errorStream, since
                    // inputStream throws there.
                    val stream = if (code >= 400) conn.errorStream else conn.inputStream
                    stream?.bufferedReader()?.readText() ?: ""
                }.getOrDefault("")
                // Newlines become spaces so the first 300 characters stay on one report line.
                if (body.isNotBlank()) sb.appendLine("Corps (début) : " + body.take(300).replace('\n', ' '))
            }
            conn.disconnect()
        } catch (e: Exception) {
            sb.appendLine("Échec : ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
        sb.toString()
    }
}
