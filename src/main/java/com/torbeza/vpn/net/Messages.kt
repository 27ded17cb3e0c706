/*
 * Turns server error codes and thrown exceptions into French messages for the user. fr maps a code
 * to a fixed sentence and uses the fallback only for misconfigured and unknown codes. of walks the
 * cause chain, stores a redacted technical summary in lastTechnical, then picks a message by
 * exception type. lastTechnical is shared state that each call to of overwrites.
 */
package com.torbeza.vpn.net

import com.torbeza.vpn.service.Redactor
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import net.schmizz.sshj.userauth.UserAuthException

/**
 * Messages en français pour l'utilisateur, associés aux codes d'erreur serveur.
 * Erreur technique propre à l'app (TLS, transport) : phrase dédiée.
 */
object Messages {
    /**
     * Volatile, so a summary written by of on one thread is seen by readers on another. The setter
     * passes every non-null value through Redactor.clean before storing it, and stores null as is.
     */
    @Volatile
    var lastTechnical: String? = null
        set(v) { field = v?.let(Redactor::clean) }

    /**
     * Known codes ignore fallback, except misconfigured, which prefers it over its default
     * sentence. An unknown code returns fallback, or if that is null a generic sentence embedding
     * the code; for example "x" gives "Une erreur est survenue (x).".
     */
    fun fr(code: String, fallback: String? = null): String = when (code) {
        "invalid_code" -> "Code de renouvellement invalide."
        "code_expired" -> "Ce code de renouvellement a expiré."
        "code_already_used_by_account" -> "Ce compte a déjà utilisé ce code."
        "code_exhausted" -> "Toutes les utilisations de ce code ont déjà été consommées."
        "provider_disabled" -> "Ce serveur est temporairement désactivé."
        "user_suspended" -> "Votre compte est suspendu. Contactez votre revendeur."
        "user_expired" -> "Votre abonnement a expiré. Contactez votre revendeur."
        "export_limit" -> "Vous avez atteint votre limite d'exports. Contactez votre administrateur pour en obtenir davantage."
        "export_forbidden" -> "Votre compte n'a pas le droit de revente : exportation impossible. Contactez votre administrateur."
        "device_limit" -> "Nombre maximal d'appareils atteint. Révoquez un appareil depuis « Mon compte » ou contactez votre revendeur."
        "no_account" -> "Aucun compte n'est attribué pour ce serveur. Contactez votre revendeur."
        "config_changed" -> "La configuration du serveur a changé. Reconnectez-vous."
        "config_expired" -> "Cette configuration a expiré."
        "device_revoked" -> "Cet appareil a été révoqué. Contactez votre revendeur."
        "device_identity_mismatch" -> "L'identité de cet appareil ne correspond plus à celle enregistrée. Contactez votre administrateur."
        "invalid_credentials" -> "Identifiant ou mot de passe incorrect"
        "admin_not_eligible" -> "Un compte administrateur ne peut pas utiliser un code client."
        "update_required" -> Messages.UPDATE_REQUIRED
        "misconfigured" -> fallback ?: "Application mal configurée."
        "unauthenticated" -> "Session expirée, reconnectez-vous."
        "rights_changed" -> "Les droits du compte ont changé. Réessayez la connexion."
        "network" -> "Connexion Internet indisponible. Vérifiez votre réseau et réessayez."
        "rights_pending" -> "Les droits de ce compte attendent une vérification serveur."
        "rights_verification_required" -> "La validité enregistrée doit être vérifiée auprès du serveur. Réessayez la connexion ou synchronisez le compte."
        "renewal_failed" -> "Le renouvellement n'a pas pu être effectué. Réessayez."
        "quota_reached" -> "Quota atteint, contactez votre revendeur."
        "provider_expired" -> "Votre abonnement a expiré. Contactez votre revendeur."
        "wrong_issuer" -> "Cette session ne provient pas de AppliTunnel."
        "access_v2_required" -> "Mettez AppliTunnel à jour pour vous connecter."
        "device_registration_failed" -> "Impossible d'enregistrer cet appareil. Réessayez."
        "access_busy" -> "Le service est occupé. Réessayez."
        "quota_protection" -> "Limite temporaire du pilote atteinte. Contactez l’administrateur du service."
        "access_not_ready" -> "Le nouveau service Pro n’est pas encore activé."
        "cache_download_unavailable" -> "Téléchargement des serveurs temporairement indisponible."
        "cache_missing" -> "Téléchargez ce serveur une première fois avec Internet."
        "cache_verification_timeout" -> "Impossible de vérifier le compte à travers le VPN. Réessayez lorsque le serveur répond."
        "device_busy" -> "Une session précédente de cet appareil reste ouverte. Réessayez après confirmation de sa clôture."
        "request_superseded" -> "Cette tentative est terminée. Reconnectez-vous."
        "manager_storage" -> "Impossible de conserver les consommations. Le VPN a été arrêté par sécurité."
        "manager_network" -> "Le service Pro est injoignable. Les consommations non confirmées sont conservées. Réessayez la connexion."
        "manager_manager_invalid_ack" -> "Confirmation de consommation Pro invalide. Les consommations sont conservées."
        "manager_transport" -> "Le service Pro est injoignable. Les consommations non confirmées sont conservées. Réessayez la connexion."
        "connection_lost" -> "Connexion perdue. Appuyez sur « Se connecter » pour réessayer."
        "admin_portal_required" -> "Compte administrateur : connectez-vous avec vos identifiants. Le propriétaire doit habiliter les diagnostics et le MFA."
        // A code equal to the UPDATE_REQUIRED text itself maps to that same text, so the message
        // passed back through fr comes out unchanged.
        UPDATE_REQUIRED -> UPDATE_REQUIRED
        else -> fallback ?: "Une erreur est survenue ($code)."
    }

    /**
     * Shared by the "update_required" branch and the branch in fr that matches this text itself.
     */
    const val UPDATE_REQUIRED =
        "Votre accès VPN est bloqué car votre application est obsolète. " +
        "Appuyez sur « Mettre à jour » dans le panneau de mise à jour pour retrouver l’accès aux serveurs"
    /**
     * Each call overwrites lastTechnical with at most the first four throwables of the chain, one
     * "SimpleName: message" per entry, with "-" for a null message. The returned text never
     * depends on that summary.
     */
    fun of(e: Throwable): String {
        // Lists e first, then each cause in turn until a null cause ends the sequence.
        val chain = generateSequence(e) { it.cause }.toList()
        lastTechnical = chain.take(4).joinToString("\n← ") {
            "${it::class.java.simpleName}: ${it.message ?: "-"}"
        }
        return when (e) {
            is UserFacingException -> e.message ?: "Erreur"
            is ApiException -> fr(e.code, if (e.code == "network") null else e.message)
            else -> when {
                // Checks run in this order over the whole chain, so an SSH authentication
                // rejection wins over host-lookup failures, which win over connect, timeout or TLS
                // failures. For example, a ConnectException whose cause is an UnknownHostException
                // yields the unreachable-from-this-network sentence.
                chain.any { it is UserAuthException } ->
                    "Identifiants refusés par le fournisseur : abonnement expiré ou désactivé. Contactez votre revendeur."
                chain.any { it is UnknownHostException } ->
                    "Impossible de joindre le serveur VPN depuis ce réseau. Vérifiez votre connexion ou essayez un autre réseau."
                chain.any { it is ConnectException || it is SocketTimeoutException || it is SSLException } ->
                    "Le serveur VPN ne répond pas. Réessayez dans un instant ou contactez votre revendeur."
                else -> "Impossible d'établir la connexion. Réessayez ou contactez votre revendeur."
            }
        }
    }
}
