/*
 * Keeps at most one pending purchase and one pending renewal per account in encrypted shared
 * preferences, each as a JSON string. save merges the new response with the previous record
 * through PendingPaymentRecord. Both save and clear write synchronously and throw
 * IllegalStateException if the write is not committed.
 */
package com.torbeza.vpn.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Mémoire durable et chiffrée de la transaction de paiement en attente.
 * Elle survit aux redémarrages.
 */
class PendingPaymentStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kala_moneyfusion_pending",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Renewals are keyed per owner and require a non-blank owner. All purchases share one slot, so
     * saving a new purchase replaces the record of the previous one.
     */
    private fun key(renewal: Boolean, owner: String) = when {
        renewal && owner.isBlank() ->
            throw IllegalArgumentException("Compte de renouvellement introuvable.")
        renewal -> "renewal:$owner"
        else -> "purchase"
    }

    fun load(renewal: Boolean, owner: String): JSONObject? =
        prefs.getString(key(renewal, owner), null)?.let(::JSONObject)

    fun save(renewal: Boolean, owner: String, payment: JSONObject, purchasePassword: String? = null) {
        // Loading the previous record first lets a repeated save of the same purchase keep its
        // password.
        val safe = PendingPaymentRecord.snapshot(renewal, payment, load(renewal, owner), purchasePassword)

        // commit(), pas apply() : si la référence du paiement ne peut pas être
        // conservée immédiatement, il ne faut surtout pas laisser l'utilisateur
        // croire qu'il peut sereinement relancer une transaction.
        if (!prefs.edit().putString(key(renewal, owner), safe.toString()).commit()) {
            throw IllegalStateException(
                "Impossible de conserver la référence de paiement. Ne relancez pas la transaction."
            )
        }
    }

    fun clear(renewal: Boolean, owner: String) {
        if (!prefs.edit().remove(key(renewal, owner)).commit())
            throw IllegalStateException("Impossible de clôturer le suivi local.")
    }
}
