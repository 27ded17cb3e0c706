/*
 * Keeps a bounded, newest-first list of user-facing service events and mirrors it to an
 * append-only file in the app's files directory. Raw service messages go through offer. offer
 * remembers the last server name and uses classify to map the message to a kind and a user text,
 * or to drop it. It then skips a repeat of the same text within 20 s, evicts the oldest entry past
 * 80 and appends a "time|kind|text" line. init must run first to set the file and reload it; until
 * then, events live only in memory. Every access to the deque synchronizes on it.
 */
package com.torbeza.vpn.service

import android.content.Context
import java.io.File

/**
 * Journal local des événements du service, reformulés pour l'utilisateur
 * et conservés dans un fichier de l'appli.
 */
object ClientJournal {
    /**
     * Caps both the in-memory deque and how many file lines init rereads; offer only appends, so
     * the file itself is truncated only by clear.
     */
    private const val MAX = 80
    private var file: File? = null
    private val events = ArrayDeque<ClientEvent>()

    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "client_events.log")
        file = f
        // Rechargement borné ; toute erreur de lecture est ignorée.
        synchronized(events) {
            // A malformed line (non-numeric time, unknown kind) throws inside forEach; runCatching
            // stops the reload there and keeps the events already added.
            runCatching {
                // takeLast runs before filtering, so hidden lines count against the 80 and fewer
                // events may be reloaded.
                if (f.exists()) f.readLines().takeLast(MAX).forEach { line ->
                    val p = line.split('|', limit = 3)
                    // Messages masqués au rechargement.
                    val hidden = listOf("Connexion instable", "Connexion rétablie", "Coupure de la connexion")
                    // limit = 3 keeps any '|' in the text: "5|INFO|a|b" reloads with text "a|b".
                    if (p.size == 3 && hidden.none { p[2].startsWith(it) }) {
                        events.addLast(
                            ClientEvent(p[0].toLong(), EventKind.valueOf(p[1]), p[2]),
                        )
                    }
                }
            }
        }
    }

    /** Dernier nom de serveur connu, repris du message « Connexion à … ». */
    @Volatile
    private var lastName: String? = null

    /** Classement des messages du service (pur, donc testable) ; null si le
     *  message n'est pas affiché. */
    fun classify(msg: String, lastName: String?): Pair<EventKind, String>? {
        // Trimming keeps stray whitespace from defeating the startsWith and equality tests below.
        val m = msg.trim()
        // The first matching branch wins, so order matters: "Échec : timeout" becomes ERROR with
        // failureText's unreachable-server text, and "FERMETURE détectée" is matched anywhere,
        // case-insensitively, only when no earlier prefix matched.
        return when {
            m.startsWith("Connexion à ") ->
                EventKind.INFO to "Connexion à « ${serverName(m)} »…"
            // lastName comes from the parameter, not the field, so the result depends only on the
            // arguments.
            m == "Tunnel établi" ->
                EventKind.SUCCESS to (
                    if (lastName == null) "Connecté" else "Connecté à « $lastName »"
                )
            m.startsWith("Échec :") -> EventKind.ERROR to failureText(m)
            m.startsWith("Service VPN arrêté") ->
                EventKind.INFO to "Déconnecté"
            // Les deux relances automatiques du service donnent une seule ligne.
            m.startsWith("Redémarrage automatique du VPN") ||
                m.startsWith("Relance du VPN par Android") ->
                EventKind.INFO to "Reconnexion automatique après une fermeture de l'application"
            m.startsWith("Le serveur a été mis à jour") ->
                EventKind.INFO to "Le serveur a été mis à jour : reconnexion automatique"
            m.startsWith("Le serveur refuse cette connexion") ->
                EventKind.ERROR to "Accès refusé : contactez votre revendeur"
            m.startsWith("Configuration expirée") ->
                EventKind.ERROR to "Votre abonnement a expiré : contactez votre revendeur"
            m.startsWith("Kill switch") ->
                EventKind.WARNING to "Connexion perdue : Internet est bloqué par sécurité jusqu'à la reconnexion"
            m.startsWith("Réseau perdu") -> EventKind.WARNING to "Réseau perdu"
            m.startsWith("Réseau disponible") -> EventKind.INFO to "Réseau retrouvé"
            m.startsWith("PLANTAGE") || m.startsWith("Erreur interne") ->
                EventKind.ERROR to "Incident dans l'application : elle continue de fonctionner"
            m.has("FERMETURE détectée") ->
                EventKind.WARNING to
                    "L'application a été fermée par le téléphone : désactivez l'optimisation de batterie pour Kala vpn"
            else -> null // Le reste n'est pas affiché
        }
    }

    private fun String.has(vararg needles: String) = needles.any { contains(it, ignoreCase = true) }

    private fun serverName(m: String) =
        m.removePrefix("Connexion à ").substringBeforeLast(" (").trim()
            .ifBlank { "serveur" }

    /** Texte d'échec selon la cause probable relevée dans le message. */
    private fun failureText(m: String): String = when {
        // Groups are tried in order, so a message containing both "timeout" and "network" gets the
        // unreachable-server text.
        m.has("UnknownHost", "injoignable", "timeout", "refused", "Unable to resolve") ->
            "Connexion impossible : serveur injoignable depuis ce réseau"
        m.has("expir") -> "Connexion refusée : abonnement expiré"
        m.has("network", "Internet") -> "Connexion impossible : pas d'Internet"
        else -> "La connexion a échoué"
    }

    /** Ajoute l'événement classé, sans doublon rapproché, et l'inscrit dans le fichier. */
    fun offer(msg: String, now: Long = System.currentTimeMillis()) {
        // Updated before classifying, so the following "Tunnel établi" can name the server; the
        // name persists until the next "Connexion à" and is not restored by init.
        if (msg.startsWith("Connexion à ")) lastName = serverName(msg.trim())
        val (kind, text) = classify(msg, lastName) ?: return
        synchronized(events) {
            // Même texte que le dernier événement dans les 20 s : ignoré.
            val last = events.lastOrNull()
            // Only the most recent event is compared: "Réseau perdu" at 0 and again at 15 000 ms
            // drops the second, at 25 000 ms keeps it; a negative gap also counts as under 20 s.
            if (last != null && last.text == text && now - last.timeMs < 20_000) return
            // Evicting before adding keeps the size at most MAX.
            if (events.size >= MAX) events.removeFirst()
            val event = ClientEvent(now, kind, text)
            events.addLast(event)
            // Newlines become spaces so each event stays one line for init's split; a write error
            // is ignored and the in-memory event remains.
            runCatching { file?.appendText("${event.timeMs}|${event.kind}|${event.text.replace('\n', ' ')}\n") }
        }
    }

    /**
     * Copies under the lock so callers get a snapshot, newest first.
     */
    fun list(): List<ClientEvent> = synchronized(events) { events.toList().asReversed() }

    fun clear() {
        synchronized(events) {
            events.clear()
            // With no file set, only memory is cleared.
            runCatching { file?.writeText("") }
        }
    }
}
