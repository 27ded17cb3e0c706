/*
 * Builds the JSON kept for a pending payment by copying only a fixed list of keys from the payment
 * response. For purchases, it also carries a password forward across saves of the same
 * transaction.
 */
package com.torbeza.vpn.auth

import org.json.JSONObject

/**
 * Copie locale d'un paiement en attente : champs de suivi de la transaction et,
 * pour un achat, le mot de passe saisi.
 */
object PendingPaymentRecord {
    fun snapshot(
        renewal: Boolean,
        payment: JSONObject,
        previous: JSONObject?,
        purchasePassword: String?,
    ): JSONObject {
        val transactionId = payment.optString("merchant_transaction_id")
        // A response without a transaction reference is rejected with IllegalArgumentException
        // before anything is stored.
        require(transactionId.isNotBlank()) { "Référence de paiement manquante." }

        val safe = JSONObject()
        listOf(
            "merchant_transaction_id", "status_token", "provider_token",
            "payment_url", "plan_name", "amount_xof", "base_amount_xof", "fee_xof",
            "activation_fee_xof", "total_amount_xof", "expected_total_xof", "username",
            "promotion_code", "discount_xof", "original_total_xof", "confirmed_paid",
        ).forEach { key -> if (payment.has(key)) safe.put(key, payment.get(key)) }

        if (!renewal) {
            // Le mot de passe fraîchement saisi prime ; sinon on reprend celui de la
            // copie précédente si elle porte la même transaction et le même pseudo.
            val freshPassword = purchasePassword?.ifBlank { null }
            // Example: a second save of transaction T for user "ada" with a blank password keeps
            // the password from the first save. If the reference or the username differs, that
            // password is dropped.
            val existingPassword =
                if (previous != null &&
                    previous.optString("merchant_transaction_id") == transactionId &&
                    previous.optString("username") == safe.optString("username")
                ) previous.optString("_purchase_password").ifBlank { null } else null
            val password = freshPassword ?: existingPassword
            if (password != null) safe.put("_purchase_password", password)
        }
        return safe
    }

    /**
     * Only a payment marked as confirmed paid, whose username matches the given one
     * case-insensitively after trimming, may be cleared.
     */
    fun canClearAfterLogin(payment: JSONObject, username: String): Boolean =
        payment.optBoolean("confirmed_paid") &&
            payment.optString("username").equals(username.trim(), ignoreCase = true)
}
