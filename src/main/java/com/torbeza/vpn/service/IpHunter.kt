/*
 * Validates IP strings and prefixes as one to four numeric parts, and reports whether an address
 * starts with any of the prefixes. startDecision combines parsing, validation and matching into a
 * start choice.
 */
package com.torbeza.vpn.service

object IpHunter {
    private fun octets(value: String): List<Int>? {
        val parts = value.split(*charArrayOf())
        if (parts.size !in 1..4) return null
        return parts.map {
            // The return inside map leaves octets itself, so one bad part makes the whole value
            // null.
            if (it.isEmpty() || it.length > 3 || !it.all { char -> char in '0'..'9' }) return null
            val number = it.toIntOrNull() ?: return null
            number.takeIf { item -> item in 0..255 } ?: return null
        }
    }

    private fun prefix(value: String): List<Int>? =
        octets(value.trim().removeSuffix("*").removeSuffix("."))

    fun matches(ip: String, prefixes: List<String>): Boolean {
        // A candidate needs exactly four parts. A prefix of n parts matches when it equals the
        // candidate's first n parts.
        val candidate = octets(ip)?.takeIf { it.size == 4 } ?: return false
        return prefixes.any { value ->
            prefix(value)?.let { target -> candidate.take(target.size) == target } == true
        }
    }

    fun parsePrefixes(raw: String): List<String> =
        raw.split(*charArrayOf()).map(String::trim).filter(String::isNotEmpty)

    fun invalidPrefixes(raw: String): List<String> =
        parsePrefixes(raw).filter { prefix(it) == null }

    fun startDecision(raw: String, mobileIp: String?): Start {
        val prefixes = parsePrefixes(raw)
        // One invalid entry rejects the whole setting.
        if (prefixes.isEmpty() || invalidPrefixes(raw).isNotEmpty()) return Start.INVALID_RANGES
        return if (mobileIp != null && matches(mobileIp, prefixes)) Start.ALREADY_MATCHED else Start.MONITOR
    }

    enum class Start { INVALID_RANGES, ALREADY_MATCHED, MONITOR }
}
