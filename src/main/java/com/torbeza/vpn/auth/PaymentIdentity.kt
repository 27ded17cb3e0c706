/*
 * Builds the name and e-mail sent with a payment from the trimmed, lowercased username. The stored
 * name and address are used only for renewals, and only when present or, for the e-mail,
 * containing "@".
 */
package com.torbeza.vpn.auth

/** Identité de paiement (nom, e-mail). Jamais le mot de passe. */
object PaymentIdentity {
    data class Fields(val name: String, val email: String)

    fun fields(
        username: String,
        renewal: Boolean,
        knownName: String = "",
        knownEmail: String = "",
    ): Fields {
        val identity = username.trim().lowercase()
        val name = if (renewal) knownName.trim().ifBlank { identity } else identity
        val email = if (renewal && knownEmail.contains("@")) knownEmail.trim()
        else "$identity@users.app.example"
        return Fields(name, email)
    }
}
