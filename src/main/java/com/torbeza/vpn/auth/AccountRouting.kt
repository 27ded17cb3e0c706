package com.torbeza.vpn.auth

/**
 * Pur Kotlin, sans dépendance Android : règles de correspondance entre le
 * titulaire du tunnel actif et le compte concerné.
 */
object AccountRouting {

    /** L'expiration gérée ne se met à jour que si le serveur est identifié et que
     *  le compte est le titulaire exact du tunnel. */
    fun mayUpdateManagedExpiry(owner: String, account: String, serverId: String?): Boolean =
        serverId != null && isTunnelOwner(owner, account)

    /** Le profil nommé est le titulaire du tunnel actif (propriétaire connu et identique). */
    fun isTunnelOwner(owner: String, account: String): Boolean =
        !owner.isBlank() && owner == account

    /** Propriétaire et compte connus, mais différents : il s'agit d'un AUTRE compte. */
    fun isOtherAccount(owner: String, account: String): Boolean =
        !owner.isBlank() && account.isNotBlank() && owner != account
}
