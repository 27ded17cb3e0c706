/*
 * Process-wide redactor that, once enabled, masks configured server names and public IPv4
 * addresses in text, leaving text untouched until configure turns it on.
 */
package com.torbeza.vpn.service

object Redactor {
    @Volatile private var on = false
    @Volatile private var secrets: List<String> = emptyList()
    private val ipv4 = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")

    fun configure(enabled: Boolean, vararg names: String?) {
        on = enabled
        // Names shorter than 3 characters after trimming are dropped, and longer names come first
        // so a name that contains another is replaced whole.
        secrets = if (enabled) names.filterNotNull().map { it.trim() }.filter { it.length >= 3 }
            .distinct().sortedByDescending { it.length } else emptyList()
    }

    fun clean(text: String): String {
        if (!on) return text
        var out = text
        secrets.forEach { out = out.replace(it, "[serveur]", ignoreCase = true) }
        return ipv4.replace(out) { if (isPrivate(it.value)) it.value else "[IP]" }
    }

    internal fun isPrivate(ip: String): Boolean {
        val p = ip.split('.').mapNotNull { it.toIntOrNull() }
        // Anything that does not parse into four numbers counts as private and stays visible.
        if (p.size != 4) return true
        return p[0] == 10 || p[0] == 127 || p[0] == 0 || (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) || (p[0] == 169 && p[1] == 254)
    }
}
