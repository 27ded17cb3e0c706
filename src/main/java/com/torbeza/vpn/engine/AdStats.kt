package com.torbeza.vpn.engine

/**
 * Comptage des connexions réellement refusées par le bloqueur, pour la
 * notification. Deux sources : les lignes de journal analysées par [feed]
 * et les appels directs ([seenDirect], [blockedDirect]).
 */
object AdStats {
    @Volatile private var total = 0
    private var lastReported = 0

    // Diagnostic : quand rien n'est bloqué, savoir POURQUOI (journal muet,
    // format inattendu, QUIC refusés…).
    @Volatile private var lines = 0
    @Volatile private var other = 0
    @Volatile private var sample: String? = null
    @Volatile private var quic = 0
    @Volatile private var byName = 0   // connexions vues par nom
    @Volatile private var byIp = 0     // pures adresses IP (diagnostic)
    @Volatile private var named = 0    // noms récupérés d'un en-tête (TLS/HTTP)
    // Domaines distincts (max MAX_DOMAINS pour borner la mémoire).
    private const val MAX_DOMAINS = 500
    private val counts = HashMap<String, Int>()

    fun reset() = synchronized(counts) {
        counts.clear(); total = 0; lastReported = 0
        lines = 0; other = 0; sample = null; quic = 0; byName = 0; byIp = 0; named = 0
    }

    /**
     * Analyse une ligne de journal.
     * Retourne vrai si c'était une ligne « accepted » (déjà comptée).
     */
    fun feed(line: String): Boolean {
        if (" accepted " !in line) {
            if (" -> " in line) {
                other++
                if (sample == null) sample = line.take(90)
            }
            return false
        }
        lines++
        if ("[block]" in line || " block]" in line) {
            if (" accepted udp:" in line) quic++ else record(domainOf(line))
        }
        return true
    }

    /** "[127.0.0.1:55948] accepted <host> -> 142.250.x.y:443[block]" → hôte
     *  (ou IP si le mode virtuel n'est pas actif), sans le port final. */
    internal fun domainOf(line: String): String? {
        val host = line.substringAfter(" accepted ", "")
            .substringBefore(' ')
            .substringAfter(':')
        return host.substringBeforeLast(':').trim(*charArrayOf()).ifBlank { null }
    }

    private fun record(domain: String?) = synchronized(counts) {
        total++
        if (domain != null && (counts.containsKey(domain) || counts.size < MAX_DOMAINS)) {
            counts[domain] = (counts[domain] ?: 0) + 1
        }
    }

    /** Appel direct : [domain] = vrai si l'hôte est connu par son nom,
     *  faux si c'est une pure adresse. */
    fun seenDirect(domain: Boolean) {
        lines++
        if (domain) byName++ else byIp++
    }

    /** Compte un nom récupéré d'un en-tête (TLS/HTTP), pour le diagnostic. */
    fun namedDirect() { named++ }

    fun blockedDirect(domain: String) = record(domain)

    /** Nombre total de blocages depuis la dernière remise à zéro. */
    fun total(): Int = total

    /** Texte de la notification. */
    fun report(top: Int = 6): String = synchronized(counts) {
        lastReported = total
        val best = counts.entries.sortedByDescending { it.value }
            .take(top)
            .joinToString(", ") { "${it.key} (${it.value})" }
        var s = "Bloqueur de publicités : $total publicité(s) refusée(s) sur " +
            "$lines connexions lues" +
            if (byName + byIp > 0) " (par nom : $byName, avec adresse IP : $byIp dont " +
            "$named lues par leur en-tête)" else ""
        if (quic > 0) s += " (+ $quic QUIC refusés, hors publicités)"
        if (best.isNotEmpty()) s += " · plus bloqués : $best"
        if (lines == 0 && other > 0) s += " · format inattendu : ${sample ?: ""}"
        s
    }
}
