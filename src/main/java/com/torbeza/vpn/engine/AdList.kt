package com.torbeza.vpn.engine

import android.content.Context

/**
 * Cache mémoire de la blocklist de domaines publicitaires (assets,
 * adblock-domains.txt). Chargée une fois. Deux listes dans un seul fichier :
 *  - d <domaine> : domaine ET tous ses sous-domaines (suffixe)
 *  - f <domaine> : cet hôte exact uniquement
 */
object AdList {
    @Volatile private var roots = emptySet<String>()   // domaine et sous-domaines
    @Volatile private var fulls = emptySet<String>()   // hôte exact seulement
    @Volatile var size = 0
        private set

    fun load(ctx: Context): Int {
        if (size > 0) return size
        val r = HashSet<String>()
        val f = HashSet<String>()
        runCatching {
            ctx.assets.open("adblock-domains.txt").bufferedReader().use { parse(it.lineSequence(), r, f) }
        }
        roots = r
        fulls = f
        size = r.size + f.size
        return size
    }

    internal fun parse(lines: Sequence<String>, rootSet: MutableSet<String>, fullSet: MutableSet<String>) {
        for (line in lines) {
            if (line.length < 3) continue
            when (line[0]) {
                'd' -> rootSet.add(line.substring(2).trim())
                'f' -> fullSet.add(line.substring(2).trim())
            }
        }
    }

    /** Jeu de test : remplace les deux listes depuis une liste préfixée. */
    internal fun setForTest(lines: List<String>) {
        val r = HashSet<String>(); val f = HashSet<String>()
        parse(lines.asSequence(), r, f)
        roots = r; fulls = f; size = r.size + f.size
    }

    /** Vrai si le domaine doit être bloqué (hôte exact, ou lui-même ou un parent dans la liste des suffixes). */
    fun blocked(host: String): Boolean {
        val h = host.lowercase().trimEnd(*charArrayOf())
        if (h.isEmpty() || h[0].isDigit() && h.all { it.isDigit() || it == '.' }) return false
        if (':' in h) return false
        if (h in fulls) return true
        var d = h
        while (true) {
            if (d in roots) return true
            val i = d.indexOf('.')
            if (i < 0) return false
            d = d.substring(i + 1)
        }
    }
}
