/*
 * Accumulates counters from the LAN sharing proxy. It turns them into a one-line status and a
 * multi-line diagnostic for display.
 */
package com.torbeza.vpn.share

data class ShareCounters(
    val accepted: Long = 0,
    val authenticationRequired: Long = 0,
    val upstreamOpened: Long = 0,
    val upstreamFailed: Long = 0,
    val protocolRejected: Long = 0,
    val sent: Long = 0,
    val received: Long = 0,
    val capacityRejected: Long = 0,
) {
    /**
     * The checks run from the most advanced stage down, and the first true one wins. For example,
     * received=0, upstreamOpened=2 and accepted=3 gives "Relais ouvert". upstreamFailed only shows
     * when no relay opened. protocolRejected and capacityRejected never affect this message; they
     * appear only in diagnostic.
     */
    fun message(): String = when {
        received > 0 -> "Partage TCP actif — données transférées"
        upstreamOpened > 0 -> "Relais ouvert — attente de données"
        upstreamFailed > 0 -> "Appareil connecté — moteur VPN inaccessible"
        authenticationRequired > 0 -> "Appareil détecté — autorisation nécessaire"
        accepted > 0 -> "Appareil détecté — négociation du proxy"
        else -> "Proxy prêt — en attente d'un appareil"
    }

    fun diagnostic(): String = buildString {
        append("Connexions LAN reçues : $accepted")
        append(" · authentification requise : $authenticationRequired")
        append("\nOuvertures SOCKS : $upstreamOpened")
        append(" · échecs SOCKS : $upstreamFailed")
        append(" · refus protocole : $protocolRejected")
        append("\nOctets écrits vers moteur : $sent")
        append(" · vers appareil : $received")
        append("\nConnexions refusées (capacité) : $capacityRejected")
    }
}
