/*
 * Turns one probe round plus a traffic window into a Verdict with classify, then turns that
 * verdict, the count of failed rounds and how long failures have lasted into a restart Decision
 * with decide. Nothing here keeps state, so the caller must track failedRounds, failingForMs and
 * the backoff flag and pass them in on each call. classify never acts by itself; only a Decision
 * whose restart is true asks for one. label, describe and ago only format values for display.
 */
package com.torbeza.vpn.service

/**
 * Diagnostic de santé du tunnel : croise le trafic mesuré et le résultat des sondes.
 * Un échec de sonde ne suffit jamais seul à relancer : la relance exige des confirmations
 * (nombre de tours et durée d'échec), plus longues quand du trafic circule encore.
 *
 * Toutes les fonctions sont pures.
 */
object TunnelHealth {

    // ── Seuils en octets sur 10 s ────────────────────────────────────
    /** Délai sans réception en deçà duquel le trafic est encore considéré récent. */
    const val RX_GRACE_MS = 6_000L

    /** Une fenêtre où le RX atteint 30 KB/10 s est classée vivante. */
    const val RX_ALIVE_PER_10S = 30_000L

    /** Un flux à partir de 1 MB/10 s est lourd. Les sondes légères peuvent être pénalisées. */
    const val RX_HEAVY_PER_10S = 1_000_000L

    // ── Confirmations avant relance ──────────────────────────────────
    /** Avant confirmation, on n'ARRÊTE PAS le tunnel. */
    const val CONFIRM_ALIVE_ROUNDS = 2
    /**
     * This and CONFIRM_ALIVE_ROUNDS must both be reached; decide also reuses CONFIRM_ALIVE_ROUNDS
     * for BLOCKED, so changing it shifts that case too.
     */
    const val CONFIRM_ALIVE_MS = 10_000L

    const val CONFIRM_SERVER_DOWN_ROUNDS = 2
    /**
     * SERVER_UNREACHABLE is the only verdict whose restart asks for a fresh address.
     */
    const val CONFIRM_SERVER_DOWN_MS = 8_000L

    /** Avec RX lourd, la relance exige plus de preuve dans le temps. */
    const val CONFIRM_HEAVY_ROUNDS = 3
    /**
     * Heavy traffic needs three rounds and 30 s, against two rounds and 10 s when traffic is
     * merely alive.
     */
    const val CONFIRM_HEAVY_MS = 30_000L

    /** Durée d'échec exigée avant de relancer un tunnel bloqué. */
    const val CONFIRM_BLOCKED_MS = 8_000L

    enum class Verdict {
        HEALTHY,
        /** Moteur arrêté. */
        ENGINE_DOWN,
        SOCKS_DOWN,
        /** Serveur injoignable et le trafic a cessé aussi. */
        SERVER_UNREACHABLE,
        /**
         * Sondes en échec, mais du trafic est reçu (ou l'a été récemment).
         * Ne JAMAIS condamner le tunnel sur la sonde seule.
         */
        TRAFFIC_ALIVE_PROBES_FAILING,
        /** Les sondes légères échouent malgré un flux lourd. */
        TRAFFIC_HEAVY_PROBES_FAILING,
        /** Sondes en échec et plus de trafic reçu, sans serveur déclaré injoignable. */
        BLOCKED,
    }

    data class Round(
        val engineAlive: Boolean,
        val socksOpen: Boolean,
        /** Une entrée par destination sondée. */
        val destinationsOk: List<Boolean>,
        /** Sonde directe au serveur VPN : null = non mesuré. */
        val serverReachable: Boolean?,
    )

    /**
     * Compteurs de trafic mesurés sur [ms] millisecondes ; les débits sont rapportés à 10 secondes.
     */
    data class Window(val txBytes: Long, val rxBytes: Long, val ms: Long) {
        /**
         * Integer rate scaled to 10 s: 15_000 bytes over 5_000 ms gives 30_000, exactly
         * RX_ALIVE_PER_10S, so the window counts as alive. A zero or negative ms yields 0, so an
         * empty window reads as no traffic.
         */
        val rxPer10s: Long get() = if (ms > 0) rxBytes * 10_000 / ms else 0
        val txPer10s: Long get() = if (ms > 0) txBytes * 10_000 / ms else 0
    }

    /**
     * Vie du flux entrant : vrai à partir de [RX_ALIVE_PER_10S] reçus sur 10 s.
     */
    fun rxAlive(w: Window): Boolean = w.rxPer10s >= RX_ALIVE_PER_10S

    /**
     * Classe l'observation sans couper le moteur. [sinceRxMs] est l'âge de la dernière
     * réception, ou MAX_VALUE si aucune.
     */
    fun classify(r: Round, w: Window, sinceRxMs: Long = Long.MAX_VALUE): Verdict = when {
        // The first true test wins, so a dead engine hides every other result, and a single
        // reachable destination returns HEALTHY before traffic is looked at.
        !r.engineAlive -> Verdict.ENGINE_DOWN
        !r.socksOpen -> Verdict.SOCKS_DOWN
        // Une seule destination joignable suffit.
        r.destinationsOk.any { it } -> Verdict.HEALTHY
        // Flux lourd malgré des sondes échouées : condamnation nuancée, temps long.
        w.rxPer10s >= RX_HEAVY_PER_10S -> Verdict.TRAFFIC_HEAVY_PROBES_FAILING
        // Trafic reçu ou récent : les sondes seules ne condamnent pas le tunnel.
        // Après 6 s sans réception, on peut conclure à un blocage ; l'action reste décidée à part.
        rxAlive(w) || sinceRxMs < RX_GRACE_MS -> Verdict.TRAFFIC_ALIVE_PROBES_FAILING
        else -> when (r.serverReachable) {
            // This is reached only when no destination answered, rxPer10s is under
            // RX_ALIVE_PER_10S and the last reception is at least RX_GRACE_MS old, for example
            // 7_000 or the default MAX_VALUE. Only an explicit false counts as server down; a null
            // or true falls to BLOCKED.
            false -> Verdict.SERVER_UNREACHABLE
            else -> Verdict.BLOCKED
        }
    }

    data class Decision(
        val restart: Boolean,
        /** true = repartir avec une adresse fraîche. */
        val freshAddress: Boolean,
        val reason: String,
    )

    /**
     * Décide d'une relance selon le verdict, le nombre de tours en échec et leur durée.
     * Une dégradation doit persister avant toute relance.
     */
    fun decide(v: Verdict, failedRounds: Int, failingForMs: Long, backoffAllowed: Boolean): Decision {
        /**
         * ENGINE_DOWN and SOCKS_DOWN restart at once. The other failing verdicts restart only when
         * both failedRounds and failingForMs reach their thresholds. For example,
         * TRAFFIC_ALIVE_PROBES_FAILING with 2 rounds holds at 9_000 ms and restarts at 10_000 ms.
         */
        val (restart, fresh, why) = when (v) {
            Verdict.HEALTHY -> Triple(false, false, "le tunnel fonctionne")
            Verdict.ENGINE_DOWN -> Triple(true, false, "le moteur est arrêté")
            Verdict.SOCKS_DOWN -> Triple(true, false, "le proxy local ne répond plus")
            Verdict.SERVER_UNREACHABLE ->
                if (failedRounds >= CONFIRM_SERVER_DOWN_ROUNDS && failingForMs >= CONFIRM_SERVER_DOWN_MS)
                    Triple(true, true, "le serveur ne répond plus depuis ${failingForMs / 1000} s : nouvelle adresse")
                else Triple(false, false, "serveur injoignable, à confirmer")
            Verdict.BLOCKED ->
                if (failedRounds >= CONFIRM_ALIVE_ROUNDS && failingForMs >= CONFIRM_BLOCKED_MS)
                    Triple(true, false, "rien ne passe plus")
                else Triple(false, false, "blocage possible, à confirmer")
            Verdict.TRAFFIC_HEAVY_PROBES_FAILING ->
                if (failedRounds >= CONFIRM_HEAVY_ROUNDS && failingForMs >= CONFIRM_HEAVY_MS)
                    Triple(true, false, "les nouvelles connexions ne passent plus depuis ${failingForMs / 1000} s malgré le téléchargement")
                else Triple(false, false, "téléchargement intense : lien saturé, on attend")
            Verdict.TRAFFIC_ALIVE_PROBES_FAILING ->
                if (failedRounds >= CONFIRM_ALIVE_ROUNDS && failingForMs >= CONFIRM_ALIVE_MS)
                    Triple(true, false, "les nouvelles connexions ne passent plus depuis ${failingForMs / 1000} s")
                else Triple(false, false, "des données circulent, à confirmer")
        }
        /**
         * A restart still yields to backoff: with backoffAllowed false it becomes no restart, and
         * a note is added to the reason. freshAddress is true only in a restart that goes ahead.
         */
        if (!restart) return Decision(false, false, why)
        // Temporisation : pas de relance tant que backoffAllowed est faux.
        return if (backoffAllowed) Decision(true, fresh, why)
        else Decision(false, false, "$why, mais temporisation entre deux relances")
    }

    /** Libellé court pour l'UI. */
    fun label(v: Verdict): String = when (v) {
        // The when is exhaustive, so a new Verdict needs a branch here and in decide.
        Verdict.HEALTHY -> "tunnel fonctionnel"
        Verdict.ENGINE_DOWN -> "moteur arrêté"
        Verdict.SOCKS_DOWN -> "proxy local indisponible"
        Verdict.SERVER_UNREACHABLE -> "serveur VPN inaccessible"
        Verdict.TRAFFIC_ALIVE_PROBES_FAILING -> "flux ouverts actifs, nouvelles connexions bloquées"
        Verdict.TRAFFIC_HEAVY_PROBES_FAILING -> "gros téléchargement en cours : lien saturé"
        Verdict.BLOCKED -> "trafic bloqué"
    }

    /** Phrase lisible résumant le trafic sur la fenêtre mesurée. */
    fun describe(w: Window): String =
        "trafic sur ${w.ms / 1000} s : reçu ${w.rxBytes / 1024} Ko, envoyé ${w.txBytes / 1024} Ko"

    /**
     * MAX_VALUE is the same "never received" value that classify uses as its default for
     * sinceRxMs. Other values are shown in whole seconds, truncated.
     */
    fun ago(ms: Long): String = if (ms == Long.MAX_VALUE) "jamais" else "il y a ${ms / 1000} s"
}
