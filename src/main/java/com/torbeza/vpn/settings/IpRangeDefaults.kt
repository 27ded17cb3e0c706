/*
 * Supplies the built-in prefix list for the « Range d'IPs » setting and upgrades a saved value to
 * it. migrate returns CURRENT when the saved text is null or blank, when IpHunter parses no
 * prefixes from it, or when it holds exactly the LEGACY prefixes. Any other saved value is merged
 * after CURRENT, with duplicates removed through key.
 */
package com.torbeza.vpn.settings

import com.torbeza.vpn.service.IpHunter

/**
 * Valeur actuelle de « Range d'IPs » et sa migration prudente.
 *
 * Les versions précédentes contenaient encore 10.64 et 10.162-10.164,
 * désormais exclus de la liste intégrée. Elles sont réécrites automatiquement.
 */
object IpRangeDefaults {
    const val CURRENT =
        "10.41;10.42;10.43;10.44;10.45;10.46;10.47;10.48;" +
            "10.51;10.61;10.62;10.63;10.65;10.66;10.67;10.68;" +
            "10.71;10.72;10.73;10.74;10.75;10.76;10.77;" +
            "10.101;10.102;10.143;10.161;10.165;10.191;" +
            "10.192;10.193;10.194;10.195;10.196;10.197;10.198;10.199;" +
            "10.204;10.205;10.206;10.207;10.208;10.209;" +
            "10.212;10.213;10.214;10.215;10.216;10.217;10.218;10.219;" +
            "10.220;10.221;10.222;10.223;10.224;10.225;10.226;10.227;" +
            "10.228;10.229;10.230;100."

    const val LEGACY =
        "10.41;10.43;10.51;10.63;10.64;" +
            "10.65;10.66;10.67;" +
            "10.74;10.75;10.76;10.77;" +
            "10.101;10.102;10.143;10.161;10.162;10.163;10.164;10.165;" +
            "10.192;10.193;10.196;10.197;10.198;10.199;" +
            "10.204;10.205;10.206;10.207;10.208;10.209;" +
            "10.212;10.213;10.214;10.215;10.216;10.217;10.218;10.219;" +
            "10.220;10.221;10.222;10.223;10.224;10.225;10.226;10.227;" +
            "10.228;10.229;10.230"

    /**
     * Prefixes that IpHunter reports as invalid are kept verbatim. Valid ones lose a trailing "*"
     * and then a trailing ".", and each numeric part loses its leading zeros. For example,
     * "010.041." becomes "010.041", which splits into "10" and "41" and gives "10.41".
     */
    private fun key(value: String): String =
        if (IpHunter.invalidPrefixes(value).isNotEmpty()) value
        else value.removeSuffix("*").removeSuffix(".")
            .split(".").joinToString(".") { it.toIntOrNull()?.toString() ?: it }

    fun migrate(saved: String?): String =
        if (saved.isNullOrBlank()) CURRENT
        else {
            val savedPrefixes = IpHunter.parsePrefixes(saved)
            // The two lists are compared as sets of keys, so the order, duplicates and
            // zero-padding of the saved list do not matter.
            val legacyKeys = IpHunter.parsePrefixes(LEGACY).map(::key).toSet()
            when {
                // When merging, CURRENT's prefixes come first and the user's additions follow.
                // distinctBy keeps the first spelling, so a saved "010.41" is absorbed into
                // CURRENT's "10.41".
                savedPrefixes.isEmpty() || savedPrefixes.map(::key).toSet() == legacyKeys -> CURRENT
                else -> (IpHunter.parsePrefixes(CURRENT) + savedPrefixes)
                    .distinctBy(::key)
                    .joinToString(";")
            }
        }
}
