/*
 * Adds the change in the raw engine counters since the previous sample to the running totals, plus
 * any bytes added directly. All methods synchronize on the instance.
 */
package com.torbeza.vpn.service

/**
 * Compteur de trafic cumulé, robuste aux réinitialisations des compteurs bruts (un compteur
 * brut qui recule est compté comme reparti de zéro) et aux appels concurrents.
 */
class UsageMeter(initialUp: Long = 0L, initialDown: Long = 0L) {
    private var up = initialUp.coerceAtLeast(0)
    private var down = initialDown.coerceAtLeast(0)
    /**
     * These start at zero, so the first sample adds its full raw value on top of the initial
     * totals.
     */
    private var lastUp = 0L
    private var lastDown = 0L

    /** Intègre l'échantillon brut du moteur et retourne le cumul réel de la session. */
    @Synchronized
    fun sample(rawUp: Long, rawDown: Long): Pair<Long, Long> {
        val u = rawUp.coerceAtLeast(0)
        val d = rawDown.coerceAtLeast(0)
        // A raw value below the previous one counts as a restart and is added whole: previous 500,
        // raw 200 adds 200, not -300.
        up += if (u >= lastUp) u - lastUp else u
        down += if (d >= lastDown) d - lastDown else d
        lastUp = u
        lastDown = d
        return up to down
    }

    /** Octets comptés hors échantillon brut : s'AJOUTENT directement au cumul. */
    @Synchronized
    fun addShared(upstream: Boolean, bytes: Int) {
        require(bytes >= 0)
        if (upstream) up += bytes else down += bytes
    }

    /** Les compteurs bruts repartent de zéro : pas de fausse régression au prochain échantillon. */
    @Synchronized
    fun resetRaw() {
        lastUp = 0
        lastDown = 0
    }

    @Synchronized
    fun total(): Pair<Long, Long> = up to down
}
