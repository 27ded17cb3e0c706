/*
 * Sets up process-wide logging and the shared stores when the application process starts. Logging
 * is initialized first so that the crash handler and the storage failure path can both record
 * events. A default uncaught-exception handler logs each crash with its first six stack frames.
 * The stores and the API client are built inside one try block; if secure storage cannot be
 * opened, the fields not yet assigned stay unset and storageUnavailable is raised, so callers must
 * check that flag before using them.
 */
package com.torbeza.vpn

import android.app.Application
import android.os.Build
import com.torbeza.vpn.auth.AuthStore
import com.torbeza.vpn.engine.HostKeys
import com.torbeza.vpn.local.LocalStore
import com.torbeza.vpn.local.SecureStorageUnavailable
import com.torbeza.vpn.net.KalaApi
import com.torbeza.vpn.service.ClientJournal
import com.torbeza.vpn.service.Diagnostics
import com.torbeza.vpn.service.EventLog
import com.torbeza.vpn.service.UsageStore
import com.torbeza.vpn.settings.AppSettings

class KalaApp : Application() {
    /**
     * These fields are assigned only in onCreate; reading one before then, or after a storage
     * failure left it unassigned, throws UninitializedPropertyAccessException.
     */
    lateinit var api: KalaApi
    lateinit var auth: AuthStore
    lateinit var settings: AppSettings
    lateinit var usage: UsageStore
    lateinit var local: LocalStore
    /** True si un stockage sécurisé chiffré n'a pas pu être ouvert : les données
     *  existantes sont PRÉSERVÉES (on ne supprime ni n'écrase rien). */
    var storageUnavailable = false
        private set

    override fun onCreate() {
        super.onCreate()
        EventLog.init(this)
        // Journal du CLIENT.
        ClientJournal.init(this)
        // Diagnostic : trace CHAQUE plantage puis laisse le comportement par défaut s'exécuter.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            EventLog.add("PLANTAGE (${thread.name}) : ${e.javaClass.simpleName}: ${e.message}", now = true)
            e.stackTrace.take(6).forEach { EventLog.add("  at $it", now = true) }
            // Passing the crash on to the handler installed before keeps the platform's normal
            // crash behavior; if there was none, the exception is only logged.
            previous?.uncaughtException(thread, e)
        }
        EventLog.add("Application démarrée · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
        // En arrière-plan (sans bloquer le démarrage) : consigner les PRÉCÉDENTES
        // fermetures de l'app ; tout échec est ignoré.
        Thread({ runCatching { Diagnostics.logPreviousExits(this) } }, "kala-diag").start()
        // Le stockage sécurisé peut être illisible sur certains appareils. On ne
        // supprime rien ici : on PRÉSERVE les données et on note l'indisponibilité.
        try {
            auth = AuthStore(this)
            api = KalaApi(auth, this)
            local = LocalStore(this)
            settings = AppSettings(this)
            usage = UsageStore(this)
            // Prefs dédié aux clés d'hôte.
            HostKeys.prefs = getSharedPreferences("kala_hostkeys", MODE_PRIVATE)
        } catch (e: SecureStorageUnavailable) {
            // Stockage ILISIBLE mais NON SUPPRIMÉ : aucune action destructive.
            storageUnavailable = true
            EventLog.add("Stockage sécurisé indisponible : données préservées, accès bloqué.")
        }
    }
}
