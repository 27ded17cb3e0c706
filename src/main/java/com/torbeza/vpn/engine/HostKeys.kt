package com.torbeza.vpn.engine

import android.content.SharedPreferences
import com.torbeza.vpn.service.EventLog

/** Empreinte de clé de l'hôte SSH : TOFU persistant (refuse si la clé
 *  d'un hôte change d'une session à l'autre). Un store clé=empreinte suffit. */
object HostKeys {
    @Volatile var prefs: SharedPreferences? = null

    fun note(host: String, fingerprint: String): Boolean {
        val p = prefs ?: return true
        val key = "" + host.lowercase()
        val seen = p.getString(key, null)
        when {
            seen == null -> p.edit().putString(key, fingerprint).apply()
            seen != fingerprint -> {
                // Blocage : la connexion est refusée et l'empreinte connue reste.
                EventLog.add("SSH : l'identité du serveur a changé depuis la " +
                    "dernière connexion (serveur réinstallé, ou connexion " +
                    "interceptée). Connexion refusée.")
                return false
            }
        }
        return true
    }
}
