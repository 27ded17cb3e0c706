package com.torbeza.vpn.share

/** État du partage de connexion. */
data class ShareStatus(
    val message: String = "VPN non connecté",
    val token: Long = 0,
    val address: String = "",
    val httpPort: Int = 0,
    val socksPort: Int = 0,
    val active: Int = 0,
    val pending: List<String> = emptyList(),
    val approved: List<String> = emptyList(),
    /** Vide tant qu'aucun diagnostic n'est disponible. */
    val diagnostic: String = "",
    val counters: ShareCounters = ShareCounters(),
    val trusted: Boolean = false,
    val endpointKey: String = "",
    val choices: List<String> = emptyList(),
) {
    /** Vrai seulement avec un jeton, une adresse et les deux ports connus. */
    val ready: Boolean get() = token != 0L && address.isNotBlank() && httpPort > 0 && socksPort > 0
}
