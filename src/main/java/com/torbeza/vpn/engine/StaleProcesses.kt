/*
 * Scans /proc for processes whose first command-line argument ends in libxray.so and asks Android
 * to kill each one, skipping the current process, then returns how many it targeted. Failures are
 * swallowed at every step: an unlistable /proc, an unreadable cmdline or a failing kill never
 * throws.
 */
package com.torbeza.vpn.engine

import android.os.Process
import java.io.File

/**
 * Tue les processus Xray orphelins (binaire libxray.so).
 *
 * Best-effort et entièrement protégé : la lecture de /proc peut être refusée
 * sur certains appareils — dans ce cas on ne fait rien, jamais de crash. On saute notre propre
 * pid pour éviter de se tuer soi-même.
 */
object StaleProcesses {

    /** Vrai si la ligne "cmdline" lue dans /proc appartient à un binaire xray. */
    fun isXrayCommand(cmdline: String): Boolean {
        val argv0 = cmdline.substringBefore('\u0000')
        return argv0.endsWith("libxray.so")
    }

    /** Tue l'éventuel processus Xray orphelin. Renvoie le nombre de pids visés. */
    fun killStaleXray(): Int {
        val self = Process.myPid()
        var killed = 0
        // listFiles returns null when /proc can't be listed, and the count then stays 0.
        File("/proc").listFiles()?.forEach { dir ->
            val pid = dir.name.toIntOrNull() ?: return@forEach
            if (pid == self) return@forEach
            // Sur certains appareils /proc/<pid>/cmdline est invisible : on ignore proprement.
            val cmd = runCatching { File(dir, "cmdline").readText() }.getOrNull()
            if (cmd != null && isXrayCommand(cmd)) {
                runCatching { Process.killProcess(pid) }
                // This counts even if killProcess had no effect, so the result is pids targeted,
                // not pids confirmed dead.
                killed++
            }
        }
        return killed
    }
}
