package com.torbeza.vpn.service

object RecoveryState {
    /**
     * Mux is used only on even attempts when configured: attempts 0 and 2 use it, 1 and 3 do not.
     */
    fun useMux(configured: Boolean, attempt: Int): Boolean = configured && attempt % 2 == 0
    /**
     * Branches are checked in order, so a passed deadline with fresh rights outranks searching and
     * a missing physical network.
     */
    fun label(searching: Boolean, physical: Boolean, freshRights: Boolean,
              deadline: Long?, now: Long): String = when {
        freshRights && deadline != null && now >= deadline ->
            "Échéance locale atteinte · nouvelle vérification requise"
        searching -> "Recherche IP en cours · surveillance maintenue"
        !physical -> "Réseau indisponible · surveillance maintenue"
        freshRights -> "Droits à confirmer · trafic protégé, nouvelle tentative automatique"
        else -> "Réseau disponible · rétablissement du tunnel"
    }
}
