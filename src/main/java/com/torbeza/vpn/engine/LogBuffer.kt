package com.torbeza.vpn.engine

import kotlin.concurrent.thread

/** Tampon circulaire de la sortie d'un processus moteur. */
class LogBuffer(private val max: Int = 40) {
    private val lines = ArrayDeque<String>()

    /** Démarre un thread daemon qui collecte la sortie du processus
     *  (les lignes pour lesquelles [filter] rend vrai sont ignorées). */
    fun attach(p: Process, name: String, filter: ((String) -> Boolean)? = null) {
        thread(isDaemon = true, name = name) {
            runCatching {
                p.inputStream.bufferedReader().forEachLine { l ->
                    if (filter != null && filter(l)) return@forEachLine
                    synchronized(lines) {
                        if (lines.size >= max) lines.removeFirst()
                        lines.addLast(l)
                    }
                }
            }
        }
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }
}
