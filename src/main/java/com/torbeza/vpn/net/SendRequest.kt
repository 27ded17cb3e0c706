/*
 * Sends a single JSON POST to the Pro API or to the manager route and returns the status code with
 * the parsed body. Route and bearer checks run before any connection is made. A supplied underlay
 * network is used without a proxy; otherwise Http.open chooses a direct or local proxy path. An
 * IOException becomes an ApiException with code network.
 */
package com.torbeza.vpn.net

import android.net.Network
import com.torbeza.vpn.service.EventLog
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

internal fun sendRequest(
    path: String,
    bearer: String?,
    manager: Boolean,
    underlay: Network?,
    proxyPort: Int?,
    recoveryHttp: Boolean,
    fastControl: Boolean,
    body: JSONObject
): KalaApi.Reply {
    if (!ProPolicy.clientPath(path)) throw ApiException("forbidden", "Route non autorisée")
    if (bearer != null && !ProPolicy.expectedIssuer(bearer)) {
        throw ApiException("unauthenticated", "Session Pro invalide")
    }
    var c: HttpURLConnection? = null
    try {
        val url = if (manager) ManagerRoute.URL else (System.getProperty("kala.api.base") ?: "https://api-pro.service.example").trimEnd('/') + path
        c = if (underlay != null) {
            underlay.openConnection(URL(url), Proxy.NO_PROXY) as HttpURLConnection
        } else {
            Http.open(url, proxyPort = proxyPort, recoveryHttp = recoveryHttp)
        }
        // Redirects are not followed, so a 3xx status is returned as the reply code.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.connectTimeout = if (fastControl) 4_000 else 7_000
        c.readTimeout = if (fastControl) 10_000 else 20_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // This check runs before the body is written, so a manager call without a token sends
        // nothing.
        if (manager && bearer == null) throw ApiException("unauthenticated", "Session expirée")
        bearer?.let { value -> c.setRequestProperty("Authorization", "Bearer $value") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        val response = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        // An empty or non-JSON body, including an error page, yields an empty JSONObject instead
        // of throwing.
        return KalaApi.Reply(code, runCatching { JSONObject(response) }.getOrDefault(JSONObject()))
    } catch (error: IOException) {
        if (fastControl) {
            EventLog.add(
                "Contrôle Pro : ${if (underlay == null) "tunnel" else "réseau validé"} · " +
                    error.javaClass.simpleName
            )
        }
        throw ApiException("network", "${error.javaClass.simpleName}: ${error.message ?: "-"}")
    } finally {
        c?.disconnect()
    }
}
