/*
 * Reads the platform's record of past process exits, turns each one into a label, a detail line
 * and advice text, and logs only those not yet reported through EventLog. A heartbeat kept in
 * private SharedPreferences is written by markAlive and cleared by markStopped. It lets
 * logPreviousExits also report when an unstopped session last ran and how long it had been
 * connected. snapshot, fdSummary, rssMb and pidOf build one-line status strings from system
 * services and /proc. serverCheck resolves the server host with a time limit, probes up to four
 * addresses in parallel, and reports the result with screen, idle and network state.
 */
package com.torbeza.vpn.service

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import com.torbeza.vpn.engine.DirectProbe
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async

/**
 * Diagnostic "boîte noire" : le téléphone garde la trace de chaque fermeture
 * d'app avec une RAISON (tueur en veille, mémoire, utilisateur, crash,
 * autorisation…).
 *
 * On journalise "ce qu'a dit le téléphone" (les fermetures passées, + le
 * "signe de vie" de la session précédente si l'app a été tuée sans avoir eu
 * le temps de le noter). Et on fournit des "instantanés" d'état (batterie,
 * mémoire, consommation du processus).
 */
object Diagnostics {

    /**
     * Every heartbeat and exit-tracking key lives in this store. If the name changes,
     * last_exit_logged restarts at 0, so exits that were already logged would be reported again.
     */
    private const val PREFS = "kala_diag"
    /**
     * This is a getter, so each use builds a fresh SimpleDateFormat instead of sharing one,
     * because that class is not thread-safe. Locale.US fixes the digits, and the pattern has no
     * year.
     */
    private val fmt get() = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)

    /** Signe de vie : survit à un tueur de processus (SIGKILL) qui n'a pas
     *  le temps de logguer. */
    fun markAlive(ctx: Context, connectedAtMs: Long?, profile: String) {
        // The presence of alive_ts marks a running session. alive_since stores 0 when there is no
        // connection time, and logPreviousExits treats 0 as unknown. apply() writes to disk
        // asynchronously, so a kill right after this call can lose the beat.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("alive_ts", System.currentTimeMillis())
            .putLong("alive_since", connectedAtMs ?: 0L)
            .putString("alive_profile", profile)
            .apply()
    }

    /** Déconnexion propre : pas de signe de vie à suivre. */
    fun markStopped(ctx: Context) {
        // Only alive_ts is removed. alive_since and alive_profile stay behind, but they are read
        // only while alive_ts is non-zero.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("alive_ts")
            .apply()
    }

    /** Les dernières fermetures, du plus récent au plus ancien (API 30+). */
    fun recentExits(ctx: Context, max: Int = 6): List<Exit> {
        // getHistoricalProcessExitReasons exists from API 30 onward, so older devices get an empty
        // list instead of a crash.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        // Any exception thrown while querying or mapping also yields an empty list, so callers
        // need no error handling of their own.
        return runCatching {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // A pid of 0 asks for every process of the package, and max caps how many records come
            // back, newest first.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, max)
                .map { it.toExit() }
        }.getOrDefault(emptyList())
    }

    /**
     * timeMs is the exit timestamp in epoch milliseconds and reason is the raw REASON_* code.
     * label, detail and advice are display text.
     */
    data class Exit(
        val timeMs: Long, val reason: Int, val label: String,
        val detail: String, val advice: String,
    )

    private fun ApplicationExitInfo.toExit(): Exit {
        /**
         * The reason code gives the starting text. The free-text description can then override
         * both label and advice, because one reason code can cover different causes.
         */
        var (label, advice) = describe(reason)
        val desc = description.orEmpty()
        /**
         * The matching is a case-insensitive substring search. When both phrases appear, the first
         * branch wins.
         */
        if (desc.contains("system loading", ignoreCase = true)) {
            label = "fermée par le gardien du système Xiaomi"
            advice = "Votre Xiaomi se juge surchargé (« system loading too high ») et ferme " +
                "l'application de force, même connectée. Réglages : Plus › Rester connecté " +
                "(batterie sans restriction, démarrage automatique, cadenas dans les récents), " +
                "puis Réglages › Paramètres supplémentaires › Options pour les développeurs › " +
                "désactiver « Optimisation HyperOS/MIUI ». Activez aussi « VPN toujours " +
                "activé » pour que le téléphone relance le VPN seul."
        } else if (desc.contains("kill background", ignoreCase = true)) {
            label = "fermée en arrière-plan"
            advice = "L'application était en arrière-plan sans VPN actif (état « en cache ») : " +
                "fermeture normale du téléphone, sans conséquence."
        }
        /**
         * pss and rss are in kilobytes, and the integer division truncates, so 1500 kB shows as 1
         * Mo.
         */
        val mb = { kb: Long -> "${kb / 1024} Mo" }
        val detail = buildString {
            append("importance ").append(importanceName(importance))
            // Zero values are left out rather than printed as 0 Mo.
            if (pss > 0) append(" · mémoire ").append(mb(pss))
            if (rss > 0) append(" (RSS ").append(mb(rss)).append(')')
            // Blank descriptions are dropped, and long ones are cut to 160 characters to keep the
            // log line short.
            description?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it.take(160)) }
        }
        return Exit(timestamp, reason, label, detail, advice)
    }

    /**
     * Codes that are not listed fall to the else branch, which shows the raw number: reason 99
     * reads "raison 99" with generic advice.
     */
    private fun describe(reason: Int): Pair<String, String> = when (reason) {
        ApplicationExitInfo.REASON_LOW_MEMORY ->
            "manque de mémoire" to
                "Le téléphone manquait de mémoire. Fermez les applications lourdes ; la consommation de Kala vpn est notée dans le journal."
        ApplicationExitInfo.REASON_SIGNALED ->
            "tuée par le système" to
                "Le système a tué l'application (économie de batterie ou nettoyage mémoire). Réglage à faire : Plus › Rester connecté."
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE ->
            "plantage" to
                "Plantage de l'application : copiez le journal et envoyez-le pour correction."
        ApplicationExitInfo.REASON_EXIT_SELF ->
            "fermée par l'application" to
                "Fermeture volontaire de l'application (arrêt du VPN demandé ou erreur fatale)."
        ApplicationExitInfo.REASON_USER_REQUESTED ->
            "arrêt forcé" to
                "Le téléphone (souvent son application de sécurité ou de batterie) a arrêté Kala vpn de force. Réglage à faire : Plus › Rester connecté (démarrage automatique, batterie sans restriction, verrouillage dans les récents)."
        ApplicationExitInfo.REASON_DEPENDENCY_DIED ->
            "dépendance arrêtée" to
                "Un composant système dont dépend l'application s'est arrêté."
        ApplicationExitInfo.REASON_ANR ->
            "application ne répond plus" to
                "Le téléphone a coupé l'application car elle ne répondait plus. Envoyez le journal."
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
            "échec de démarrage" to
                "L'application n'a pas pu démarrer."
        ApplicationExitInfo.REASON_PERMISSION_CHANGE ->
            "autorisation modifiée" to
                "Une autorisation a été changée dans les réglages : Android ferme alors l'application."
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
            "consommation excessive" to
                "Le téléphone juge que l'application consomme trop. Envoyez le journal pour analyse."
        ApplicationExitInfo.REASON_USER_STOPPED ->
            "arrêt forcé" to
                "Le téléphone (souvent son application de sécurité ou de batterie) a arrêté Kala vpn de force. Réglage à faire : Plus › Rester connecté (démarrage automatique, batterie sans restriction, verrouillage dans les récents)."
        ApplicationExitInfo.REASON_FREEZER -> "gelée (économie de batterie)" to
            "Le téléphone a gelé l'application. Plus › Rester connecté › batterie sans restriction."
        ApplicationExitInfo.REASON_OTHER ->
            "autre raison" to
                "Raison non précisée par le téléphone (souvent un nettoyage de fond par le constructeur). Plus › Rester connecté."
        else -> "raison $reason" to "Raison inconnue."
    }

    /**
     * Importance values grow as the process matters less, so the first threshold that the value
     * does not exceed gives the name. A value equal to IMPORTANCE_VISIBLE fails the first two
     * checks and reads "visible". Values above SERVICE and below CACHED print as the number
     * itself.
     */
    private fun importanceName(imp: Int) = when {
        imp <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "premier plan"
        imp <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "service de premier plan"
        imp <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
        imp <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
        imp >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "en cache"
        else -> imp.toString()
    }

    /** Journalise les fermetures jamais vues, et le dernier signe de vie
     *  (= approximation du moment exact d'une mort sauvage). */
    fun logPreviousExits(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This holds the newest exit timestamp already written to the log. On first run it is 0,
        // so every exit still available counts as new.
        val lastSeen = prefs.getLong("last_exit_logged", 0L)
        val aliveTs = prefs.getLong("alive_ts", 0L)

        // recentExits returns at most six exits, newest first. The strict greater-than drops the
        // exit logged last time. Sorting oldest first keeps the log chronological and makes
        // exits.last() the newest.
        val exits = recentExits(ctx).filter { it.timeMs > lastSeen }.sortedBy { it.timeMs }
        exits.forEach { e ->
            EventLog.add("FERMETURE détectée (${fmt.format(Date(e.timeMs))}) : ${e.label} · ${e.detail}")
            EventLog.add("  → ${e.advice}")
        }
        // A non-zero value means markAlive ran at some point after the last markStopped, so the
        // previous session did not end through a clean stop.
        if (aliveTs > 0) {
            val since = prefs.getLong("alive_since", 0L)
            // The connection length is shown only when a start time was stored and it precedes the
            // beat. For example, a start at 10:00:00 and a beat at 10:25:30 give 1 530 000 ms /
            // 60000 = 25 min, truncated.
            val conn = if (since > 0 && aliveTs > since)
                " après ${(aliveTs - since) / 60000} min de connexion" else ""
            EventLog.add("Dernier signe de vie avant fermeture : ${fmt.format(Date(aliveTs))}$conn (${prefs.getString("alive_profile", "")})")
        }
        // The marker moves only when something was logged, so an empty or failed query keeps the
        // previous value.
        if (exits.isNotEmpty()) {
            prefs.edit().putLong("last_exit_logged", exits.last().timeMs).apply()
        }
    }

    /** Instantané court de l'état du téléphone + la consommation du processus
     *  et du moteur, pour voir s'il tire sur la mémoire/batterie. */
    fun snapshot(ctx: Context, enginePid: Long? = null): String = runCatching {
        // If anything in the snapshot throws, the whole result becomes an empty string, so callers
        // must accept "".
        val pm = ctx.getSystemService(PowerManager::class.java)
        val am = ctx.getSystemService(ActivityManager::class.java)
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing to updates.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.let {
            // The level is scaled to a percentage with integer maths: level 45 on scale 50 gives
            // 90. If there is no intent, the level is -1.
            it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        } ?: -1
        // Status FULL counts as charging too. Any other status, or a missing one, reads as not
        // charging.
        val charging = when (battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> true
            else -> false
        }
        // If reading the bucket fails, it stays null and the output shows "?".
        val bucket = runCatching { ctx.getSystemService(UsageStatsManager::class.java).appStandbyBucket }
            .getOrNull()
        val bucketName = when (bucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "actif"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "usage régulier"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "fréquent"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restreint"
            // groupe "exempté" (constante réservée au système)
            5 -> "exempté"
            null -> "?"
            else -> bucket.toString()
        }
        buildString {
            // Debug.getPss() measures this process in kilobytes, so dividing by 1024 gives Mo. The
            // engine figure comes from rssMb and is omitted when its pid is unknown or /proc
            // cannot be read.
            append("mém app ").append(Debug.getPss() / 1024).append(" Mo")
            enginePid?.let { rssMb(it)?.let { r -> append(" · moteur ").append(r).append(" Mo") } }
            // availMem is in bytes, hence the 1024*1024 divisor.
            append(" · libre ").append(mem.availMem / (1024 * 1024)).append(" Mo")
                .append(if (mem.lowMemory) " (BAS)" else "")
            append(" · batterie ").append(level).append('%')
                .append(if (charging) " (charge)" else "")
            append(" · éco-énergie ").append(if (pm.isPowerSaveMode) "OUI" else "non")
            // currentThermalStatus exists from API 29 onward. It prints as the raw status number,
            // and a failure prints N/D.
            if (Build.VERSION.SDK_INT >= 29) {
                append(" · niveau thermique ")
                append(runCatching { pm.currentThermalStatus.toString() }.getOrDefault("N/D"))
            }
            append(" · veille profonde ").append(if (pm.isDeviceIdleMode) "OUI" else "non")
            append(" · exclue optimisation ")
                .append(if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) "oui" else "NON")
            append(" · restreinte ").append(if (am.isBackgroundRestricted) "OUI" else "non")
            append(" · groupe ").append(bucketName)
        }
    }.getOrDefault("")

    /** Nombre de descripteurs de fichiers ouverts (compte les sockets).
     *  pid = le moteur, ou null pour l'application elle-même. */
    fun fdCount(pid: Long?): Int? = runCatching {
        // Each entry in the fd directory is one open descriptor, sockets included. When the
        // directory cannot be listed, list() returns null and so does this method.
        File(if (pid == null) "/proc/self/fd" else "/proc/$pid/fd").list()?.size
    }.getOrNull()

    /**
     * A null count prints "?". When there is no engine pid, the engine part is "?" and /proc is
     * not touched.
     */
    fun fdSummary(enginePid: Long?): String =
        "descripteurs : moteur ${enginePid?.let { fdCount(it) }?.toString() ?: "?"} · app ${fdCount(null) ?: "?"}"

    /** RAM résidente (Mo) d'un processus à partir de /proc/<pid>/status. */
    fun rssMb(pid: Long): Long? = runCatching {
        // A line such as "VmRSS:   12345 kB" keeps only its digits, giving 12345, and dividing by
        // 1024 gives 12 Mo. If the line is missing, the result is null.
        File("/proc/$pid/status").readLines()
            .firstOrNull { it.startsWith("VmRSS:") }
            ?.filter { it.isDigit() }
            ?.toLong()?.div(1024)
    }.getOrNull()

    /** PID d'un processus, par réflexion : méthode pid(), avec repli sur le
     *  champ "pid". Retourne null si introuvable. */
    fun pidOf(p: Process?): Long? {
        if (p == null) return null
        return runCatching {
            // getMethod looks for a public pid() method. If it is absent or the call fails, the
            // second attempt reads an int field named pid declared on the concrete class.
            val m = p.javaClass.getMethod("pid")
            (m.invoke(p) as Long)
        }.getOrNull() ?: runCatching {
            val f = p.javaClass.getDeclaredField("pid")
            // setAccessible lifts the language access checks so that a non-public field can be
            // read.
            f.isAccessible = true
            f.getInt(p).toLong()
        }.getOrNull()
    }

    /**
     * Compare la résolution DNS du système à une connexion directe
     * (DirectProbe) vers le serveur, avec l'état de l'écran, de la veille
     * profonde et du réseau.
     */
    fun serverCheck(ctx: Context, host: String, port: Int, cached: String?): String = runCatching {
        // Résolution DNS dans un thread à part, limitée à 4 s : une résolution
        // muette ne bloque pas le diagnostic, qui se rabat sur "cache + mesure".
        var dns: List<String>? = null
        // The timing covers thread start through join, so dnsMs is the actual wait, capped near
        // 4000 ms when the lookup hangs.
        val dnsMs = kotlin.system.measureNanoTime {
            val t = Thread { dns = runCatching {
                // Only IPv4 addresses are kept. A lookup error leaves dns null, the same as a
                // timeout, and both print as "muet".
                InetAddress.getAllByName(host).filterIsInstance<Inet4Address>()
                    .map { it.hostAddress ?: "" }
            }.getOrNull() }
            t.isDaemon = true
            t.start()
            // After the timeout the thread is abandoned rather than stopped, and it may still
            // write dns later.
            t.join(4000)
        } / 1_000_000

        // Copying the result into a val freezes it for the rest of the method and allows smart
        // casts. A late write from the abandoned thread can no longer change the report.
        val ips = dns
        // The cached address goes first, duplicates are removed, and at most four addresses are
        // probed. For example, cached A with a DNS answer of B, A, C, D, E gives targets A, B, C,
        // D.
        val targets = (listOfNotNull(cached) + (ips ?: emptyList())).distinct().take(4)
        // Each probe thread writes only its own slot. A slot that is still null after the wait
        // prints "?".
        val probes = arrayOfNulls<String>(targets.size)
        val ts = targets.mapIndexed { i, ip ->
            val th = Thread { val ms = runBlocking { DirectProbe.connectMs(ip, port, 3000) }
                probes[i] = if (ms >= 0) "$ms ms" else "échec" }
            th.isDaemon = true; th.start(); th
        }
        // Each join waits up to 3.5 s from the moment it is called. Threads still running after
        // that are left behind.
        ts.forEach { it.join(3500) }

        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // This picks the first non-VPN network that has internet capability, so the report
        // describes the underlying link rather than the tunnel. It can be of any transport.
        val wifi = cm.allNetworks.mapNotNull { n ->
            cm.getNetworkCapabilities(n)?.takeIf {
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }.firstOrNull()
        val pm = ctx.getSystemService(PowerManager::class.java)
        val t = buildString {
            append("DNS ").append(
                if (ips == null) "muet (${dnsMs} ms)" else "${ips.size} adresse(s) en $dnsMs ms"
            )
            // The check runs only when there is both a cached address and a DNS answer. "changée"
            // means the resolver no longer returns the cached address.
            if (cached != null && ips != null) {
                append(" · adresse en cache ").append(
                    if (ips.contains(cached)) "toujours dans la réponse"
                    else "ABSENTE de la réponse (changée)"
                )
            }
            append(" · connexion : ").append(
                targets.mapIndexed { i, ip ->
                    (if (ip == cached) "cache " else "autre ") + (probes[i] ?: "?")
                }.joinToString(", ").ifEmpty { "aucune adresse" }
            )
            append(" · écran ").append(if (pm.isInteractive) "allumé" else "éteint")
            append(" · veille profonde ").append(if (pm.isDeviceIdleMode) "OUI" else "non")
            append(" · réseau ").append(
                when {
                    wifi == null -> "aucun"
                    // Cellular is checked before Wi-Fi, so a network with both transports reads
                    // "mobile".
                    wifi.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    wifi.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    else -> "autre"
                }
            )
            // With no network found, the line still ends in " NON validé".
            append(if (wifi != null && wifi.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) " validé" else " NON validé")
        }
        // If any step above throws, the whole report is replaced by the exception's simple class
        // name.
        t
    }.getOrElse { "diagnostic impossible (${it.javaClass.simpleName})" }

    /**
     * Tests the tunnel's path when Internet fails while connected: each probe target through the
     * local SOCKS port, then the server directly.
     */
    suspend fun pathTest(): String = kotlinx.coroutines.coroutineScope {
        val viaTunnel = com.torbeza.vpn.engine.ProbeTargets.ALL.map { t ->
            async { "${t.name} : ${com.torbeza.vpn.engine.SocksProbe.runTarget(com.torbeza.vpn.engine.TunnelEngine.SOCKS_PORT, t, 5_000)}" }
        }.map { it.await() }
        val server = TunnelSession.profile?.let {
            val ms = DirectProbe.connectMs(it.host, it.port)
            "Serveur ${it.host}:${it.port} en direct : " + if (ms >= 0) "$ms ms" else "échec"
        }
        (viaTunnel + listOfNotNull(server)).joinToString("\n")
    }
}
