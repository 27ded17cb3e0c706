/*
 * Turns raw measurements into what a speed test screen shows: byte counts over time into Mbit/s, a
 * dial position, download and under-load ratings with French sentences, and formatted numbers.
 * Meter stores time-stamped cumulative byte samples and derives live, peak and average rates from
 * them through mbps. The rating functions are independent, and combinedLabel merges the download
 * rating with the under-load rating.
 */
package com.torbeza.vpn.perf

import java.util.Locale
import kotlin.math.log10

/** Calculs de débit + niveau FR. Objet pur JVM (testable sans Android). */
object SpeedMath {

    fun mbps(bytes: Long, ms: Long): Double? = PerfStats.mbps(bytes, ms)

    /**
     * Position 0..1 du needle sur le cadran semi-circulaire (échelle logarithmique,
     * comme un vrai compteur : 0 → 100 Mbit/s). La graduation +10 entre 1 et 10
     * occupe donc bien plus de place que le passage de 80 à 90. 0 / invalide → 0.
     */
    fun gaugeFraction(mbps: Double): Float {
        if (mbps.isNaN() || mbps <= 0.0) return 0f
        // Adding one keeps zero at the start of the dial and makes 100 Mbit/s map to exactly 1.
        // For example, 10 Mbit/s gives log10(11)/log10(101) ≈ 0.52, so the needle is already past
        // the middle.
        val f = log10(mbps + 1.0) / log10(101.0)
        // Rates above 100 Mbit/s clamp to the end of the dial.
        return f.coerceIn(0.0, 1.0).toFloat()
    }

    enum class Level { EXCELLENT, GOOD, FAIR, WEAK, NONE }

    /** Classe le débit descendant (Mbps) ; un ping > 600 ms fait perdre un cran. */
    fun level(downMbps: Double?, pingMs: Long?): Level {
        if (downMbps == null) return Level.NONE
        val level = when {
            downMbps >= 20 -> Level.EXCELLENT
            downMbps >= 5 -> Level.GOOD
            downMbps >= 1 -> Level.FAIR
            else -> Level.WEAK
        }
        // Demotion moves to the next constant in declaration order, so the order of Level matters.
        // WEAK is never pushed to NONE. For example, 25 Mbit/s with a 700 ms ping gives GOOD.
        return if (pingMs != null && pingMs > 600 && level.ordinal < Level.WEAK.ordinal)
            Level.values()[level.ordinal + 1] else level
    }

    /** Phrase en clair (français facile) pour le grand-public. */
    fun label(l: Level): String = when (l) {
        Level.EXCELLENT -> "Excellente connexion : vidéo HD et téléchargements sans attente"
        Level.GOOD -> "Bonne connexion : navigation et vidéo fluides"
        Level.FAIR -> "Connexion correcte : navigation et messages, vidéo en qualité réduite"
        Level.WEAK -> "Connexion lente : messages et pages simples seulement"
        Level.NONE -> "Mesure impossible : vérifiez votre connexion"
    }

    enum class LoadLevel { VERY_GOOD, OK, POOR, NONE }

    /**
     * Cote la NAVIGATION UTILISABLE quand le lien est saturé (téléchargement en
     * cours). Critère = ping médian sous charge + taux d'échec. Une
     * fibre "1 Gbps" mais qui se bloque à la moindre connexion se révèle ici.
     */
    fun loadLevel(medianMs: Long?, failedPercent: Int): LoadLevel = when {
        // The failure rate is checked before the missing median, so 30% failures with no median
        // still gives POOR rather than NONE.
        failedPercent >= 30 -> LoadLevel.POOR
        medianMs == null -> LoadLevel.NONE
        medianMs > 1500 -> LoadLevel.POOR
        // A median of 800 ms with 5% failures gives OK, and so does 300 ms with 12% failures.
        failedPercent >= 10 || medianMs > 600 -> LoadLevel.OK
        else -> LoadLevel.VERY_GOOD
    }

    fun loadLabel(l: LoadLevel): String = when (l) {
        LoadLevel.VERY_GOOD -> "Très bonne : la navigation reste fluide même pendant un gros téléchargement"
        LoadLevel.OK -> "Correcte : de petits retards pendant un gros téléchargement"
        LoadLevel.POOR -> "Mauvaise : les pages et les messages se figent pendant un gros téléchargement"
        LoadLevel.NONE -> "Non mesurée"
    }

    /**
     * Verdict global (grand public) = DÉBIT × NAVIGATION en même temps. Évite les
     * faux verts : un « 1 Gbps » qui freeze à la moindre connexion n'est PAS au vert.
     */
    fun combinedLabel(
        downMbps: Double?,
        pingMs: Long?,
        loadedMs: Long?,
        failedPercent: Int,
    ): String {
        val load = loadLevel(loadedMs, failedPercent)
        return when (load) {
            // Only the text before the colon of the download sentence is kept, such as "Bonne
            // connexion", followed by the under-load verdict.
            LoadLevel.POOR -> "Débit : ${label(level(downMbps, pingMs)).substringBefore(":")} " +
                "· navigation fortement dégradée sous charge"
            LoadLevel.OK -> "Débit : ${label(level(downMbps, pingMs)).substringBefore(":")} " +
                "· navigation ralentie sous charge"
            else -> label(level(downMbps, pingMs))
        }
    }

    /** Affichage compact du débit (2 décimales si <10, 1 si <100, entier au-delà). */
    fun format(mbps: Double?): String = when {
        mbps == null -> "—"
        // Locale.US forces a dot as the decimal separator: 123.4 gives "123", 12.34 gives "12.3"
        // and 3.456 gives "3.46".
        mbps >= 100 -> String.format(Locale.US, "%.0f", mbps)
        mbps >= 10 -> String.format(Locale.US, "%.1f", mbps)
        else -> String.format(Locale.US, "%.2f", mbps)
    }

    /** Conversion grand-public : 8 Mb/s = 1 Mo/s. */
    fun formatMo(mbps: Double?): String = when {
        mbps == null || mbps.isNaN() || mbps.isInfinite() || mbps < 0 -> "—"
        else -> String.format(Locale.FRANCE, "%.2f Mo/s", mbps / 8.0)
    }

    /** Compteur live façon speedtest : débit instantané + PIC + moyenne stable. */
    class Meter(private val warmupMs: Long = 1500) {
        /**
         * Sample times are in ms and are compared with warmupMs, so they must count from the start
         * of the test.
         */
        private val ts = ArrayList<Long>()
        /**
         * Cumulative byte totals, kept index-aligned with ts. add must be called in time order.
         */
        private val bs = ArrayList<Long>()

        fun add(tMs: Long, totalBytes: Long) { ts.add(tMs); bs.add(totalBytes) }

        /** Débit instantané sur la dernière ~1 s. */
        fun liveMbps(): Double? {
            val n = ts.size
            if (n < 2) return null
            val last = n - 1
            var j = last - 1
            // Walks back until the window spans at least one second. With 250 ms samples, that is
            // four intervals back. If the whole history is shorter than a second, the window
            // starts at the first sample.
            while (j > 0 && ts[last] - ts[j] < 1000) j--
            return mbps(bs[last] - bs[j], ts[last] - ts[j])
        }

        /** Pic du plus gros débit instantané après warm-up ; repli moyenne stable. */
        fun peakMbps(): Double? {
            var peak: Double? = null
            for (i in ts.indices) {
                // Samples earlier than the warm-up plus one full window cannot end a valid window.
                if (ts[i] < warmupMs + 1000) continue
                var j = i - 1
                while (j > 0 && ts[i] - ts[j] < 1000) j--
                if (j < 0 || ts[j] < warmupMs || ts[i] - ts[j] < 1000) continue
                val m = mbps(bs[i] - bs[j], ts[i] - ts[j]) ?: continue
                if (peak == null || m > peak) peak = m
            }
            // If no window qualifies, for example in a short test, the stable average is used
            // instead.
            return peak ?: averageMbps()
        }

        /** Débit moyen stable : octets entre tFirst→tEnd / durée. */
        fun averageMbps(): Double? {
            if (ts.size < 2) return null
            var first = ts.indexOfFirst { it >= warmupMs }
            // If no sample is at or after the warm-up, or only the last one is, the whole series
            // from the first sample is used.
            if (first < 0 || first >= ts.size - 1) first = 0
            val end = ts.size - 1
            return mbps(bs[end] - bs[first], ts[end] - ts[first])
        }
    }
}
