/*
 * Checks whether an ad blocker works by trying plain HTTP requests to a fixed list of ad hosts and
 * normal hosts. run tries each host in turn on the IO dispatcher and keeps any exception. classify
 * turns that exception into a Verdict, Row.ok compares it with what the host should do, and
 * summary counts the outcomes.
 */
package com.torbeza.vpn.tools

import com.torbeza.vpn.net.Http
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vérification que l'adblock coupe bien les publicités : on essaie de joindre des hôtes
 * de pub (qui doivent être coupés) puis des hôtes normaux (qui doivent passer).
 */
object AdblockCheck {

    /** Un hôte test et ce qu'on en attend. */
    data class Row(val host: String, val isAd: Boolean, val verdict: Verdict) {
        /** Le bloqueur se comporte comme prévu ? */
        val ok: Boolean get() = if (isAd) verdict == Verdict.CUT else verdict == Verdict.REACHED
    }

    /**
     * TIMEOUT matches neither expectation in Row.ok, so a host that times out is never counted as
     * ok.
     */
    enum class Verdict {
        /** Joignable : la requête est passée. */
        REACHED,

        /** La connexion a échoué : l'effet attendu du bloqueur. */
        CUT,

        /** Délai dépassé. */
        TIMEOUT,
    }

    val ADS = listOf(
        "doubleclick.net", "googlesyndication.com", "ads.tiktok.com",
        "criteo.com", "vungle.com", "applovin.com", "popads.net", "an.facebook.com",
    )
    /**
     * Hosts are tried one after another, and each can wait up to five seconds to connect plus five
     * to read.
     */
    val NORMAL = listOf("www.gstatic.com", "www.msftconnecttest.com")

    /** Joint chaque hôte en HTTP et classe ce qui se passe. */
    suspend fun run(): List<Row> = withContext(Dispatchers.IO) {
        (ADS.map { it to true } + NORMAL.map { it to false }).map { (host, isAd) ->
            val error = try {
                val connection = Http.open("http://$host/", true)
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.useCaches = false
                connection.instanceFollowRedirects = false
                try {
                    // Reading responseCode forces the request, so any HTTP status, even an error
                    // one, counts as REACHED because only exceptions are caught.
                    connection.responseCode
                } finally {
                    // This runs in finally, so the connection is released even when responseCode
                    // throws.
                    connection.disconnect()
                }
                null
            } catch (e: Exception) {
                e
            }
            Row(host, isAd, classify(error))
        }
    }

    /**
     * Transforme ce que le réseau a renvoyé en un verdict :
     * pas d'erreur, délai dépassé, ou toute autre erreur vue comme une coupure.
     */
    fun classify(error: Throwable?): Verdict = when (error) {
        // SocketTimeoutException is matched before the else branch, so it is not counted as a cut.
        null -> Verdict.REACHED
        is SocketTimeoutException -> Verdict.TIMEOUT
        else -> Verdict.CUT
    }

    /** Résumé lisible des résultats. */
    fun summary(rows: List<Row>): String {
        val ads = rows.filter { it.isAd }
        // For example, 6 ads cut out of 8 and 2 normal hosts reached gives "6 publicités sur 8
        // coupées · 2 sites normaux sur 2 joignables".
        val cut = ads.count { it.verdict == Verdict.CUT }
        val normals = rows.filterNot { it.isAd }
        val reached = normals.count { it.ok }
        return "$cut publicités sur ${ads.size} coupées · $reached sites normaux sur " +
            "${normals.size} joignables"
    }
}
