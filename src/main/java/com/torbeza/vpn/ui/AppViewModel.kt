/*
 * Holds the screen state of the VPN app as StateFlows and carries out every user action against
 * the server account, the local configurations, the payment calls and the tunnel service. Most
 * actions go through launchTask, which runs them one at a time behind a single mutex, skips a task
 * whose account is no longer active, and keeps busy true while any task remains. loadAll fetches
 * the account and then the profiles. It writes each to the cache under a generation taken at its
 * start before publishing it, and on a denial or a retryable failure it either invalidates the
 * cache or falls back to showCached. connect and connectLocal stop any running tunnel, fill
 * TunnelSession and the persisted vpn fields, then call onReady so the caller can start the VPN. A
 * separate loop, started when the app comes to the foreground, rechecks the admin role every
 * minute, and adminGeneration keeps an older loop from restoring access after a lock.
 */
package com.torbeza.vpn.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.auth.DeviceKey
import com.torbeza.vpn.auth.PendingPaymentRecord
import com.torbeza.vpn.auth.PendingPaymentStore
import com.torbeza.vpn.local.AndroidDeviceKeys
import com.torbeza.vpn.local.ConfigCrypto
import com.torbeza.vpn.local.ConfigMeta
import com.torbeza.vpn.local.LinkParser
import com.torbeza.vpn.local.LocalConfig
import com.torbeza.vpn.net.AccountInfo
import com.torbeza.vpn.net.ApiException
import com.torbeza.vpn.net.JournalAccess
import com.torbeza.vpn.net.ManagedConfigCache
import com.torbeza.vpn.net.Messages
import com.torbeza.vpn.net.ProfileInfo
import com.torbeza.vpn.net.UserFacingException
import com.torbeza.vpn.net.parseAccount
import com.torbeza.vpn.net.parseProfiles
import com.torbeza.vpn.net.profileFromConfig
import com.torbeza.vpn.service.TunnelSession
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast assumes the running Application is a KalaApp; if it is not, construction fails with
     * ClassCastException.
     */
    internal val kala = app as KalaApp
    /**
     * Taken by every launchTask body, so user actions never overlap. refresh, prefetch, admin
     * checks and useExport run outside it.
     */
    private val taskMutex = Mutex()
    /**
     * Set from the stored session at construction, and afterwards only by resetAccountView.
     */
    val loggedIn = MutableStateFlow(kala.auth.hasSession())
    val profiles = MutableStateFlow<List<ProfileInfo>>(emptyList())
    /**
     * The collector in init persists every value written here, null included. Values are server
     * profile ids or "local:<id>" for local configurations.
     */
    val selected = MutableStateFlow(kala.auth.lastSelected)
    val account = MutableStateFlow<AccountInfo?>(null)
    /**
     * Mirrors pendingTasks > 0, so it stays true until the last of several overlapping launchTask
     * calls has finished.
     */
    val busy = MutableStateFlow(false)
    /**
     * Incremented when launchTask is called and decremented in its finally block, even when the
     * task was skipped or failed.
     */
    private var pendingTasks = 0
    val refreshing = MutableStateFlow(false)
    /**
     * Ids of profiles whose cached configuration currently passes cachedDownload, rebuilt by
     * updateDownloaded after each profile or cache change.
     */
    val downloadedProfiles = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Error text for the user. Every launchTask clears it unless clearMessage is false, while
     * loadAll clears it only when it holds one of three denial messages.
     */
    val message = MutableStateFlow<String?>(null)
    // Dernier rafraîchissement : sinon les allers-retours déclenchent une rafale de requêtes.
    private var lastRefreshMs = 0L
    // Actualisation et préchargement en cours, une seule de chaque à la fois.
    private var refreshJob: Job? = null
    private var prefetchJob: Job? = null
    /**
     * Nothing in this class resets it, so once set, shouldAutoResumePurchase stays false for the
     * lifetime of this ViewModel.
     */
    private var purchaseResumeDismissed = false
    // True quand la dernière actualisation a échoué mais qu'on affiche les données gardées.
    val offline = MutableStateFlow(false)
    /**
     * Set when loadAll shows cached data or the account needs rights verification, and cleared
     * after a complete successful load or an explicit denial.
     */
    val refreshWarning = MutableStateFlow<String?>(null)
    // Comptes déjà connectés sur l'appareil, et le compte à qui l'IHM appartient.
    val accountsList = MutableStateFlow(kala.auth.accounts)
    // Administrateurs retenus sur l'appareil, triés.
    val adminAccounts = MutableStateFlow(kala.auth.rememberedAdmins.sorted())
    /**
     * Either "admin" or null, and written only by applyJournalGrant.
     */
    val adminScope = MutableStateFlow<String?>(null)
    // Vérification en cours du rôle administrateur du compte actif.
    private var adminCheck: Job? = null
    // Incrémenté à chaque verrouillage : une vérification plus ancienne ne peut
    // plus rouvrir l'accès administrateur.
    internal var adminGeneration = 0L
    // Vrai tant que l'application est au premier plan.
    internal var foreground = false
    /**
     * Account to which journalGrant was confirmed. adminJournalAllowed compares it with the active
     * user, so a grant never carries over after switching accounts.
     */
    private var journalOwner: String? = null
    internal var journalGrant: JournalAccess? = null
    val activeUser = MutableStateFlow(kala.auth.activeUser)
    // Compte auquel appartient la configuration actuellement utilisée par le VPN.
    val tunnelOwner = TunnelVpnService.connectedOwner

    /** Nom de compte retenu pour vous éviter de le taper à chaque connexion. */
    val rememberedUser: String
        get() = kala.auth.rememberedUsername

    /** Réserve la voie du Journal au compte et à l'administrateur confirmés. */
    internal fun applyJournalGrant(owner: String?, grant: JournalAccess?) {
        // The owner is kept only with a grant. A null grant leaves journalOwner null, which alone
        // makes adminJournalAllowed false.
        journalOwner = owner.takeIf { grant != null }
        journalGrant = grant
        // Le rôle vient des droits confirmés à l'instant, jamais de l'état
        // persistant : on ne peut pas être « administrateur » et encore
        // « consommateur » une fois le serveur consulté.
        adminScope.value = "admin".takeIf {
            // Example: a grant that allows access, owner "alice" and active user "bob" give a null
            // adminScope, even though the grant itself is stored.
            grant?.allowed() == true && owner == kala.auth.activeUser
        }
    }

    /** Replie immédiatement l'interface sans retirer l'accès administrateur. */
    fun lockAdmin() {
        // Bumping the generation makes any running loop see a mismatch at its next wake and exit,
        // even if cancellation has not yet taken effect.
        adminGeneration++
        adminCheck?.cancel()
        adminCheck = null
        // An empty owner with a null grant clears journalOwner, journalGrant and adminScope
        // together.
        applyJournalGrant(owner = "", grant = null)
    }

    /** Quitte le mode administrateur de salon en désélectionnant l'administrateur retenu. */
    fun leaveAdmin() {
        lockAdmin()
        // After the selected journal admin is cleared, the sorted list is re-read from storage so
        // the view matches what is stored.
        kala.auth.selectedJournalAdmin = null
        adminAccounts.value = kala.auth.rememberedAdmins.sorted()
    }

    /** Retire un administrateur de la liste (cache local). */
    fun removeAdmin(id: String) {
        // The flow is refreshed right after, because the list is exposed as a sorted copy rather
        // than a live view.
        kala.auth.forgetAdmin(id)
        adminAccounts.value = kala.auth.rememberedAdmins.sorted()
    }

    /**
     * Called when the app comes to the foreground. With immediate set, the first check runs after
     * 250 ms instead of a full minute.
     */
    fun resumeAdminChecks() {
        foreground = true
        startAdminChecks(immediate = true)
    }

    fun pauseAdminChecks() {
        // Only clears the flag. A sleeping loop notices this at its next wake, up to a minute
        // later, and exits without a server call.
        foreground = false
    }

    /**
     * Vérifie périodiquement le rôle administrateur du compte actif, seulement
     * tant que l'application est au premier plan.
     */
    private fun startAdminChecks(immediate: Boolean) {
        // The owner is captured now. The loop stops as soon as a different account becomes active.
        val owner = kala.auth.activeUser
        // Nothing starts while in the background or when no account is active.
        if (!foreground || owner.isBlank()) return
        // At most one loop runs at a time, and none runs for an account without a stored session.
        if (adminCheck?.isActive == true || !kala.auth.hasSession(owner)) return
        // Captured so that a lock occurring after launch ends this loop, even if it keeps running
        // briefly.
        val generation = adminGeneration
        adminCheck = viewModelScope.launch {
            startAdminChecksLoop(immediate, owner, generation)
            // Clears the handle only if it still points to this job, so a loop started afterwards
            // keeps its own handle.
            if (adminCheck === coroutineContext[Job]) adminCheck = null
        }
    }

    /**
     * All four conditions must hold at the time of the call. Any account switch or lock makes this
     * false.
     */
    internal fun adminJournalAllowed(): Boolean =
        journalOwner == kala.auth.activeUser &&
            adminScope.value == "admin" &&
            journalGrant?.allowed() == true &&
            kala.auth.hasSession()

    override fun onCleared() {
        // Locks before clearing so the admin state and the check job are dropped together with the
        // ViewModel.
        lockAdmin()
        super.onCleared()
    }

    fun accountLabel(username: String): String = kala.auth.accountLabel(username)

    /**
     * Re-reads both values after any change to the stored accounts, such as a switch, a removal or
     * a login.
     */
    private fun reloadAccounts() {
        accountsList.value = kala.auth.accounts
        activeUser.value = kala.auth.activeUser
    }

    // ----- Mode local (sans connexion au serveur) -----

    val localMode = MutableStateFlow(kala.auth.localMode)
    /**
     * A snapshot of the stored local configurations, refreshed by reloadLocal after every save or
     * delete.
     */
    val localConfigs = MutableStateFlow(kala.local.all())

    /** Entre en espace de travail local. */
    fun enterLocalMode() {
        // The flag is persisted before the flow is updated, then the selection is fixed so a local
        // configuration can become the choice.
        kala.auth.localMode = true
        localMode.value = true
        ensureSelection()
    }

    fun leaveLocalMode() {
        // The selection is left untouched, so a local configuration may stay selected after
        // leaving local mode.
        kala.auth.localMode = false
        localMode.value = false
    }

    fun reloadLocal() {
        // The selection is rechecked because a deleted configuration may have been the selected
        // one.
        localConfigs.value = kala.local.all()
        ensureSelection()
    }

    fun saveLocal(c: LocalConfig) {
        kala.local.save(c)
        reloadLocal()
    }

    fun deleteLocal(id: String) {
        kala.local.delete(id)
        reloadLocal()
    }

    /** Garde une sélection valide après une connexion, déconnexion ou suppression. */
    fun ensureSelection() {
        // Local ids get the "local:" prefix, the same prefix that connect strips off to route to
        // connectLocal.
        val known = profiles.value.map { it.id } + localConfigs.value.map { "local:${it.id}" }
        // A running tunnel takes precedence so that the list shows the profile actually in use.
        val running = TunnelVpnService.state.value
        // Counts as this account's tunnel if it is not disconnected and either runs a local
        // configuration (serverId null) or vpnOwner is the active user.
        val activeOwner = running != VpnState.DISCONNECTED &&
            (TunnelSession.serverId == null || kala.auth.vpnOwner == kala.auth.activeUser)
        // Uses the stored vpnProfileId and falls back to TunnelSession.serverId. Either value
        // counts only if it is still among the known ids.
        val activeSelection = if (activeOwner) {
            (kala.auth.vpnProfileId ?: TunnelSession.serverId)?.takeIf { it in known }
        } else {
            null
        }
        // Example: the tunnel runs "p2" for the active account and "p2" is known, so selected
        // becomes "p2" even if "p1" was picked. With nothing known, it becomes null.
        selected.value = when {
            activeSelection != null -> activeSelection
            selected.value in known -> selected.value
            else -> known.firstOrNull()
        }
    }

    /** Un import en cours : analyse (possiblement lente) délocalisée. */
    val importUi = MutableStateFlow<ImportUi?>(null)

    /**
     * READY always comes with a payload. NEED_PASSWORD and ERROR carry at most a message.
     */
    enum class ImportStatus { NEED_PASSWORD, READY, ERROR }
    /**
     * text keeps the token or raw input that was analysed, or is empty when reading the file
     * failed.
     */
    data class ImportUi(
        val text: String,
        val status: ImportStatus,
        val payload: ConfigCrypto.Payload? = null,
        val message: String? = null,
    )

    /**
     * Success text, kept apart from message, which holds errors. launchTask clears both at the
     * start of each task.
     */
    val notice = MutableStateFlow<String?>(null)
    val syncStatus = TunnelVpnService.syncStatus

    init {
        viewModelScope.launch {
            // Persists every selection change, so the choice survives a restart through
            // kala.auth.lastSelected.
            selected.collect(LastSelectedCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            // Cache change events for accounts that are not active are ignored. The active one is
            // redrawn from cache without any network call.
            TunnelVpnService.managedCacheChanged.collect(CachedCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            // Triggers a silent refresh, which does nothing if a refresh is already running.
            TunnelVpnService.rightsRefreshNeeded.collect(RefreshCollector(this@AppViewModel))
        }
        // Cached data is shown first so the screen fills before the silent network refresh
        // completes.
        if (loggedIn.value) {
            showCached()
            refresh(true)
        }
    }

    fun beginImport(raw: String, password: String? = null) {
        viewModelScope.launch {
            // Analysis runs on the Default dispatcher, and its result replaces whatever import
            // state was shown before.
            importUi.value = withContext(Dispatchers.Default) { analyse(raw, password) }
        }
    }

    fun importFromUri(ctx: Context, uri: Uri) {
        viewModelScope.launch {
            // The file is read on the IO dispatcher. Any failure, including the size limit,
            // becomes a null result.
            val text = withContext(Dispatchers.IO) { ReadUriText(ctx, uri, this@AppViewModel)() }
            // Example: a 1.5 MB file exceeds the limit, so the read yields null and the "cannot
            // read" error is shown instead of an analysis.
            if (text == null) importUi.value = ImportUi("", ImportStatus.ERROR, message = "Impossible de lire ce fichier.")
            else beginImport(text)
        }
    }

    /** Limiteur de mémoire pour le contenu importé par un tiers. */
    internal fun readBoundedImport(input: java.io.InputStream): ByteArray {
        // Data is collected in 8 KiB reads into a growing buffer.
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before writing. Example: after 998 000 bytes, a 4 096-byte read
            // throws IllegalArgumentException and nothing from it is kept.
            require(output.size() + read <= 1_000_000)
            output.write(buffer, 0, read)
        }
        // Returns raw bytes. The caller decodes them with the platform default charset.
        return output.toByteArray()
    }

    /** Identifie ce que le texte contient et prépare l'état en conséquence. */
    internal fun analyse(raw: String, password: String?): ImportUi {
        // Pasted text does not go through readBoundedImport, so its length, counted in characters,
        // is checked here.
        if (raw.length > 1_000_000) {
            return ImportUi("", ImportStatus.ERROR, message = "Fichier trop volumineux.")
        }
        // Only the first match is used, so a token may be surrounded by any other text. The
        // allowed characters are letters, digits, underscore and hyphen.
        val token = Regex("KALA1:[A-Za-z0-9_\\-]+").find(raw)?.value
        if (token != null) {
            // Opened with this device's keys. The result has four shapes, and each is mapped to an
            // import state below.
            return when (val opened = ConfigCrypto.open(token, AndroidDeviceKeys, password)) {
                is ConfigCrypto.Opened.Ok -> {
                    // Both time limits are compared with the phone's clock at the moment of
                    // analysis.
                    val m = opened.payload.meta
                    when {
                        // Contrôle l'expiration à l'import, pas seulement avant la
                        // connexion, sinon une conf périmée s'accumule en local.
                        m.expiresMs != null && m.expiresMs < System.currentTimeMillis() ->
                            ImportUi(token, ImportStatus.ERROR,
                                message = "Cette configuration a déjà expiré.")
                        // Checked after expiry, so a configuration that is both expired and past
                        // its import deadline reports expiry.
                        m.importByMs != null && m.importByMs < System.currentTimeMillis() ->
                            ImportUi(token, ImportStatus.ERROR,
                                message = "La période d'importation de cette configuration est terminée.")
                        else -> ImportUi(token, ImportStatus.READY, payload = opened.payload)
                    }
                }
                // The error text appears only once a password was tried, so the first prompt shows
                // no error.
                ConfigCrypto.Opened.NeedPassword ->
                    ImportUi(token, ImportStatus.NEED_PASSWORD, message = if (password != null) "Mot de passe incorrect" else null)
                is ConfigCrypto.Opened.NotForThisDevice ->
                    ImportUi(token, ImportStatus.ERROR, message =
                        "Cette configuration n'est pas destinée à cet appareil.\n" +
                            "ID de cet appareil : ${ConfigCrypto.pretty(opened.myId)}\n" +
                            "Envoyez ce code à la personne qui vous l'a fournie.")
                is ConfigCrypto.Opened.Invalid -> ImportUi(token, ImportStatus.ERROR, message = opened.reason)
            }
        }
        // Without a recognised link, the whole input is passed to the parser, which allows formats
        // other than these schemes.
        val link = Regex("(vless|vmess|trojan|ss|ssh|slowdns)://\\S+").find(raw)?.value ?: raw
        val d = LinkParser.parse(link)
        // Links that the parser accepts become editable configurations with the source "imported".
        return if (d != null) ImportUi(raw, ImportStatus.READY,
            payload = ConfigCrypto.Payload(d.name, d.protocol, d.cfg, ConfigMeta(origin = "imported")))
        else ImportUi(raw, ImportStatus.ERROR,
            message = "Format non reconnu. Collez un fichier .kala, un texte « KALA1:… » ou un lien vless://, vmess://, trojan://, ss://, ssh://.")
    }

    /**
     * Only a READY state carries a payload, so this does nothing for errors or pending passwords.
     */
    fun acceptImport() {
        val ui = importUi.value ?: return
        val p = ui.payload ?: return
        // Un quota historique (fichier non Pro) est refusé avant tout
        // enregistrement local.
        if (p.meta.maxDevices > 0 && !p.meta.fileId.startsWith("pro_")) {
            importUi.value = ImportUi("", ImportStatus.ERROR, message =
                "Configuration à quota historique : demandez un fichier Pro à votre revendeur. Aucun quota ne sera réinitialisé.")
            return
        }
        // Contrôle d'installation (appareils autorisés), validé par le serveur.
        if (p.meta.maxDevices > 0 && p.meta.fileId.isNotBlank()) {
            viewModelScope.launch {
                try {
                    val body = org.json.JSONObject()
                        .put("file_id", p.meta.fileId)
                        .put("device_fp", AndroidDeviceKeys.fingerprint())
                        .put("max", p.meta.maxDevices)
                    // The configuration is saved only after the server accepts the claim for this
                    // device fingerprint and limit.
                    kala.api.callPublic("claim-import", body)
                    finishImport(p)
                } catch (e: ApiException) {
                    // The two known codes get specific texts. Other codes show the exception
                    // message.
                    importUi.value = ImportUi("", ImportStatus.ERROR, message = when (e.code) {
                        "limit_reached" -> "Le nombre maximum d'appareils autorisés pour cette configuration est atteint."
                        "network" -> "Une connexion Internet est nécessaire pour activer cette configuration (limite d'appareils). Réessayez avec Internet."
                        else -> e.message ?: "Activation impossible."
                    })
                }
            }
            return
        }
        finishImport(p)
    }

    /**
     * The source is forced to "imported" even for KALA1 payloads. saveLocal then reloads the list
     * and the selection.
     */
    private fun finishImport(p: ConfigCrypto.Payload) {
        saveLocal(LocalConfig(name = p.name, protocol = p.protocol, cfg = p.cfg,
            meta = p.meta.copy(origin = "imported")))
        importUi.value = null
        notice.value = "Configuration « ${p.name} » ajoutée."
    }

    /** Connexion d'un profil local (mêmes garanties anti-fuite que le serveur). */
    private fun connectLocal(id: String, onReady: () -> Unit) {
        // An unknown id returns without starting a task, so busy never changes.
        val c = kala.local.get(id) ?: return
        launchTask {
            // A false result from kala.local.noteTime() blocks the connection before any tunnel is
            // touched.
            if (!kala.local.noteTime()) {
                throw UserFacingException(
                    "L'heure du téléphone est incorrecte (retour en arrière détecté). " +
                        "Corrigez-la pour utiliser cette configuration.",
                )
            }
            // Une configuration locale jadis validée n'est jamais une preuve de
            // droit actuel : son échéance est contrôlée à chaque connexion.
            if (c.isExpired()) throw UserFacingException("Cette configuration a expiré.")
            // The previous tunnel must be fully down before TunnelSession is rewritten below.
            stopForHandover()
            // An empty owner marks the tunnel as belonging to no account, and the server-session
            // fields are cleared so no earlier server id remains.
            kala.auth.vpnOwner = ""
            TunnelSession.profile = c.toProfile()
            TunnelSession.sessionId = null
            TunnelSession.streamId = null
            TunnelSession.serverId = null
            TunnelSession.configRev = null
            TunnelSession.origin = "manuelle"
            TunnelSession.expiresAtMs = c.meta.expiresMs
            kala.auth.vpnProfileName = c.name
            // The id used for reconnecting is stored only when automatic reconnection is enabled,
            // and cleared otherwise.
            kala.auth.vpnProfileId = "local:$id".takeIf { kala.settings.autoReconnect }
            // Runs inside the task while the mutex is held, so the caller's start request happens
            // before any other task runs.
            onReady()
        }
    }

    /**
     * Rebuilds the profiles, the account and the downloads for the active account from its cache
     * alone, without any network call.
     */
    internal fun showCached() {
        val owner = kala.auth.activeUser
        // A missing or unreadable account cache becomes null.
        val cachedAccount = runCatching {
            kala.auth.accountCacheFor(owner)
                ?.let { org.json.JSONObject(it) }
        }.getOrNull()
        val denial = ManagedConfigCache.accountDenial(
            cachedAccount,
            System.currentTimeMillis(),
        )
        // A hard denial empties the list. rights_verification_required and no denial both keep
        // showing cached profiles.
        if (denial != "rights_verification_required" && denial != null) {
            // Only counts whether the cache still lists at least one profile. Unreadable JSON
            // counts as no cache.
            val hadCache = runCatching {
                val array = org.json.JSONObject(kala.auth.profilesCacheFor(owner) ?: "{}")
                    .optJSONArray("profiles")
                (array?.length() ?: 0) > 0
            }.getOrDefault(false)
            // Un compte déjà révoqué ne doit plus être connectable après la
            // fermeture de l'application.
            if (hadCache) runCatching { kala.auth.invalidateManaged(owner, null, denial) }
            profiles.value = emptyList()
        } else {
            // Unreadable profile JSON gives an empty list instead of an error.
            profiles.value = runCatching {
                parseProfiles(
                    org.json.JSONObject(kala.auth.profilesCacheFor(owner) ?: "{\"profiles\":[]}"),
                )
            }.getOrDefault(emptyList())
        }
        account.value = runCatching {
            val cached = kala.auth.accountCacheFor(owner)?.let { parseAccount(org.json.JSONObject(it)) }
            // Le VPN déjà actif peut continuer, mais son compte ne doit pas
            // présenter comme actuels des droits conservés uniquement parce
            // qu'ils existaient avant l'arrêt.
            if (denial == "rights_verification_required" && cached != null) {
                // The account is still shown, but its plan state is replaced so cached rights are
                // not presented as current.
                cached.copy(status = "verification_required")
            } else cached
        }.getOrNull()
        // Downloads are recomputed after the profile list changes, then the selection is checked
        // against the new list.
        updateDownloaded()
        ensureSelection()
    }

    /**
     * A profile counts as downloaded only when cachedDownload returns a value. Any exception,
     * including a rethrown account stop, counts as not downloaded.
     */
    private fun updateDownloaded() {
        val owner = kala.auth.activeUser
        downloadedProfiles.value = profiles.value.filter { profile ->
            runCatching { cachedDownload(profile.id, owner) != null }.getOrDefault(false)
        }.map { it.id }.toSet()
    }

    /**
     * profileId null affects the whole account, while a given id affects only that profile.
     */
    internal fun invalidateCache(owner: String, profileId: String?, denial: String?) {
        kala.auth.invalidateManaged(owner, profileId, denial.orEmpty())
        // The screen is redrawn only if the invalidated account is the one being viewed.
        if (kala.auth.activeUser == owner) showCached()
        // The tunnel stops only when it belongs to this owner, matches the profile (or the whole
        // account is targeted) and the service is running.
        if (kala.auth.vpnOwner == owner && (profileId == null || TunnelSession.serverId == profileId) &&
            TunnelVpnService.serviceRunning.value
        ) {
            TunnelVpnService.stop(getApplication())
        }
    }

    /** Bascule vers un compte déjà connecté (sa session est restaurée, ou non). */
    fun switchAccount(user: String) {
        // Ignored while a task runs or when the account is already active.
        if (busy.value || user == kala.auth.activeUser) return
        // A false result leaves everything as it was and only shows a message.
        if (!kala.auth.switchTo(user)) {
            message.value = "Ce compte doit se reconnecter : ajoutez-le de nouveau."
            return
        }
        // Les réponses commencées pour l'ancien compte ne doivent pas pouvoir
        // remplacer l'état du compte choisi au retour du réseau.
        leaveAdmin()
        // Clears the old account's data before the new one's cache is shown.
        resetAccountView()
        if (loggedIn.value) {
            showCached()
            // refreshJob.cancel in resetAccountView has already made isActive false, so this
            // refresh is not skipped.
            refresh()
        }
    }

    /** Remet l'écran sur le compte actif : ses données viennent du réseau. */
    private fun resetAccountView() {
        // Cancelling both jobs stops their pending updates, though writes that already happened
        // are not undone.
        prefetchJob?.cancel()
        refreshJob?.cancel()
        profiles.value = emptyList()
        account.value = null
        selected.value = null
        downloadedProfiles.value = emptySet()
        // Zero makes the next refreshIfStale run regardless of its maxAgeMs.
        lastRefreshMs = 0L
        message.value = null
        refreshWarning.value = null
        offline.value = false
        loggedIn.value = kala.auth.hasSession()
        reloadAccounts()
        // Le rôle dépend du compte actif : il est revérifié aussitôt.
        startAdminChecks(immediate = true)
    }

    /** Arrête le VPN et attend le résultat réel avant d'en créer un autre. */
    private suspend fun stopForHandover() {
        // Nothing to wait for when the service is not running and the state is neither connected
        // nor connecting.
        if (!TunnelVpnService.serviceRunning.value &&
            TunnelVpnService.state.value != VpnState.CONNECTED &&
            TunnelVpnService.state.value != VpnState.CONNECTING
        ) {
            return
        }
        TunnelVpnService.stop(getApplication())
        // first returns at once if the service is already stopped. Otherwise it waits up to 45 s,
        // and a timeout becomes a UserFacingException.
        withTimeoutOrNull(45_000) { TunnelVpnService.serviceRunning.first { running -> !running } }
            ?: throw UserFacingException("Le VPN termine encore la connexion précédente. Réessayez.")
    }

    private suspend fun removeAccountInternal(user: String) {
        // Captured before removal, because removing the account may change which account is
        // active.
        val wasActive = user == kala.auth.activeUser
        if (user.isNotBlank() && user == kala.auth.vpnOwner &&
            TunnelVpnService.serviceRunning.value
        ) {
            // Un compte supprimé ne doit jamais continuer à transmettre ses
            // paquets. Seule la suppression exacte du propriétaire active cet
            // arrêt ; supprimer un compte d'arrière-plan ne touche pas le VPN.
            stopForHandover()
        }
        // An exception from logout propagates, so the account is then not removed locally.
        if (kala.auth.hasSession(user)) kala.api.logout(user)
        kala.auth.removeAccount(user)
        // The stored tunnel owner still names the removed account, so its reconnect id and
        // ownership are cleared.
        if (user == kala.auth.vpnOwner) {
            kala.auth.vpnProfileId = null
            kala.auth.vpnOwner = ""
        }
        reloadAccounts()
        // Removing a background account only refreshes the account list.
        if (!wasActive) return
        leaveAdmin()
        resetAccountView()
        // With no session for the new active account, only the selection is fixed and no network
        // load runs.
        if (!loggedIn.value) {
            ensureSelection()
            return
        }
        showCached()
        // Runs inside the calling task, so its errors surface through that task's message
        // handling.
        loadAll()
    }

    /** Retire ce compte de l'appareil et ferme sa session côté serveur s'il en a une. */
    fun removeAccount(user: String) {
        launchTask { removeAccountInternal(user) }
    }

    /** Enregistre un nouveau code et recharge immédiatement le droit autorisé. */
    fun redeemRenewalCode(code: String) {
        launchTask {
            val owner = kala.auth.activeUser
            // Both jobs are cancelled and then awaited, so none of their writes can overlap the
            // renewal and the reload below.
            refreshJob?.cancel()
            prefetchJob?.cancel()
            refreshJob?.join()
            prefetchJob?.join()
            val body = org.json.JSONObject().put("code", code)
            // Sent for the owner captured at the start, even if the active account changes while
            // the call is in flight.
            val result = kala.api.call("redeem-renewal-code", body, owner)
            notice.value = "Renouvellement enregistré. Nouvelle expiration : ${result.optString("expires_at")}"
            // The notice stays, but the reload is skipped when the user has switched accounts
            // meanwhile.
            if (kala.auth.activeUser != owner) return@launchTask
            // Seul le rechargement des droits peut lever une interdiction
            // précédente et autoriser les serveurs.
            loadAll()
            // loadAll sets offline on a retryable failure, so the notice then explains that the
            // servers are waiting for a successful sync.
            if (offline.value) {
                notice.value = "Renouvellement enregistré. Les serveurs seront disponibles après une synchronisation réussie."
            } else if (profiles.value.isEmpty()) {
                notice.value = "Renouvellement enregistré, mais aucun serveur autorisé n’a été retourné."
            }
        }
    }

    suspend fun loadMoneyFusionPlans(renewal: Boolean = true): List<org.json.JSONObject> {
        // The same endpoint serves both renewals and first purchases, distinguished by
        // purchase_type.
        val body = org.json.JSONObject().put("purchase_type", if (renewal) "renewal" else "purchase")
        val result = kala.api.callPublic("moneyfusion-plans", body)
        // A response without a plans array yields an empty list rather than an error.
        val array = result.optJSONArray("plans") ?: run {
            return emptyList()
        }
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * Created on first use with the Application context, which outlives this ViewModel.
     */
    private val pendingPaymentStore by lazy { PendingPaymentStore(getApplication()) }

    /** Empêche de relancer un paiement qu'un écran a volontairement quitté. */
    fun suppressAutomaticPurchaseResume() {
        purchaseResumeDismissed = true
    }

    /**
     * Checks only the first-purchase record, stored under an empty owner, not renewals.
     */
    fun shouldAutoResumePurchase(): Boolean =
        !purchaseResumeDismissed && hasPendingMoneyFusion(false, "")

    fun loadPendingMoneyFusion(renewal: Boolean, owner: String): org.json.JSONObject? =
        pendingPaymentStore.load(renewal, owner)

    /**
     * Any storage error counts as no pending payment.
     */
    fun hasPendingMoneyFusion(renewal: Boolean, owner: String): Boolean =
        runCatching { pendingPaymentStore.load(renewal, owner) != null }.getOrDefault(false)

    fun savePendingMoneyFusion(
        renewal: Boolean,
        owner: String,
        payment: org.json.JSONObject,
        purchasePassword: String? = null,
    ) {
        pendingPaymentStore.save(renewal, owner, payment, purchasePassword)
    }

    fun clearPendingMoneyFusion(renewal: Boolean, owner: String) {
        pendingPaymentStore.clear(renewal, owner)
    }

    /**
     * Renewals use the authenticated call and first purchases the public one. The same split
     * appears in initiateMoneyFusionPayment.
     */
    suspend fun quotePromotion(body: org.json.JSONObject, renewal: Boolean): org.json.JSONObject =
        if (renewal) kala.api.call("promotion-quote", body)
        else kala.api.callPublic("promotion-quote", body)

    suspend fun initiateMoneyFusionPayment(body: org.json.JSONObject, renewal: Boolean): org.json.JSONObject =
        if (renewal) kala.api.call("moneyfusion-initiate", body)
        else kala.api.callPublic("moneyfusion-initiate", body)

    suspend fun checkMoneyFusionPayment(
        reference: String,
        statusToken: String,
        providerToken: String,
        changeOffer: Boolean = false,
    ): org.json.JSONObject =
        kala.api.callPublic("moneyfusion-status", org.json.JSONObject()
            .put("merchant_transaction_id", reference)
            .put("status_token", statusToken)
            .put("provider_token", providerToken).also {
                // Only a change of offer adds the intent and the confirmation that the old payment
                // link was not used.
                if (changeOffer) it.put("intent", "change_offer")
                    .put("confirm_old_link_unused", true)
            })

    suspend fun finishMoneyFusionPurchase(username: String, password: String) {
        // If login throws, none of the state below changes and the pending purchase is kept.
        kala.api.login(username, password)
        leaveAdmin()
        // The remembered name is stored trimmed and lowercased, the same way login stores it.
        kala.auth.rememberedUsername = username.trim().lowercase()
        clearConfirmedPurchaseAfterLogin(username)
        resetAccountView()
        loadAll()
        notice.value = "Paiement confirmé. Votre compte Kala VPN est activé."
    }

    fun completeMoneyFusionPurchase(username: String, password: String) {
        launchTask { finishMoneyFusionPurchase(username, password) }
    }

    private fun clearConfirmedPurchaseAfterLogin(username: String) {
        // L'achat en attente n'est effacé que s'il correspond au compte qui
        // vient de se connecter.
        runCatching {
            // Only the first-purchase record under the empty owner is considered here. Any error
            // while reading or clearing it is ignored.
            val pending = pendingPaymentStore.load(false, "")
            if (pending != null && PendingPaymentRecord.canClearAfterLogin(pending, username)) {
                pendingPaymentStore.clear(false, "")
            }
        }
    }

    suspend fun finishMoneyFusionRenewal() {
        // Errors from loadAll propagate to the caller, and the notice is then not set.
        loadAll()
        notice.value = "Paiement confirmé. Votre abonnement a été renouvelé."
    }

    fun loginWithCode(code: String) {
        launchTask {
            // The admin state and the view are reset only after the code login succeeds.
            kala.api.loginWithCode(code)
            // Aucun nom d'utilisateur n'est retenu pour une connexion par code.
            leaveAdmin()
            kala.auth.rememberedUsername = ""
            resetAccountView()
            loadAll()
        }
    }

    fun login(user: String, pass: String, remember: Boolean) {
        launchTask {
            // The grant comes from the login response itself, before any reset.
            val journalGrant = kala.api.loginForApp(user, pass)
            // Un compte consommateur ne doit jamais hériter de l'accès d'un
            // compte précédemment administrateur.
            leaveAdmin()
            kala.auth.rememberedUsername = if (remember) user.trim().lowercase() else ""
            clearConfirmedPurchaseAfterLogin(user)
            resetAccountView()
            // Applied after leaveAdmin and the reset, so the lock they perform cannot erase the
            // grant just received.
            applyJournalGrant(kala.auth.activeUser, journalGrant)
            loadAll()
        }
    }

    fun refresh(silent: Boolean = false) {
        // A single refresh runs at a time, and a call made during one is dropped.
        if (refreshJob?.isActive == true) return
        val owner = kala.auth.activeUser
        refreshJob = viewModelScope.launch {
            refreshing.value = true
            try {
                loadAll(silent)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled, while finally still
                // resets refreshing.
                throw e
            } catch (e: Throwable) {
                // An error is shown only if the account that started the refresh is still active.
                if (kala.auth.activeUser == owner) {
                    message.value = Messages.of(e)
                }
            } finally {
                refreshing.value = false
            }
        }
    }

    fun syncClient() {
        launchTask {
            syncStatus.value = "Synchronisation en cours…"
            try {
                // The tunnel test applies only when the connected tunnel belongs to the active
                // account.
                if (TunnelVpnService.state.value == VpnState.CONNECTED &&
                    TunnelSession.profile != null && kala.auth.vpnOwner == kala.auth.activeUser
                ) {
                    TunnelVpnService.requestSync(getApplication())
                    // Le service a son propre timeout ; cette garantie couvre un
                    // Android tué entre l'envoi asynchrone et la diffusion.
                    val result = withTimeoutOrNull(45_000) {
                        // Waits for the first status that is neither null nor the in-progress text
                        // set above.
                        syncStatus.first { it != null && it != "Synchronisation en cours…" }
                    }
                        ?: throw ApiException("sync_timeout",
                            "Aucun résultat du test du tunnel dans le délai prévu.")
                    // Success is recognised only by this exact sentence in the service's result.
                    // Any other result becomes a sync_usage_failed error.
                    if (!result.contains("La consommation a été transmise au serveur.")) {
                        throw ApiException("sync_usage_failed", result)
                    }
                    val owner = kala.auth.activeUser
                    // The generation is taken before the request, and the save is refused if the
                    // account cache changed meanwhile.
                    val cacheGeneration = kala.auth.cacheGeneration(owner)
                    val fresh = kala.api.call("get-account", owner = owner)
                    if (kala.auth.activeUser == owner &&
                        kala.auth.saveAccountCache(fresh.toString(), owner, cacheGeneration)
                    ) {
                        account.value = parseAccount(fresh)
                        notice.value = "Consommation du compte actualisée depuis le serveur."
                    }
                } else {
                    // Without a matching tunnel, the sync becomes an account reload, and the
                    // status text summarises its result.
                    loadAll()
                    syncStatus.value = when {
                        TunnelVpnService.state.value == VpnState.CONNECTED &&
                            kala.auth.vpnOwner != kala.auth.activeUser ->
                            "Compte consulté actualisé ; le VPN reste connecté avec son autre compte."
                        offline.value ->
                            "Serveur injoignable : affichage des dernières données enregistrées hors ligne."
                        else ->
                            "Serveur Kala VPN joignable et compte actualisé. Connectez le VPN pour tester le passage du tunnel."
                    }
                }
            } catch (t: Throwable) {
                // The status shows the failure, and the rethrow lets launchTask also set message.
                syncStatus.value = "ÉCHEC : ${Messages.of(t)}"
                throw t
            }
        }
    }

    /** Rafraîchit seulement si les données ont plus de maxAgeMs (une minute par défaut). */
    fun refreshIfStale(maxAgeMs: Long = 60_000) {
        // Example: with lastRefreshMs at 0, the call always runs. A second call within 60 000 ms
        // of it returns here.
        val now = System.currentTimeMillis()
        if (now - lastRefreshMs < maxAgeMs) return
        // Updated even when refresh drops the call because another refresh is still running.
        lastRefreshMs = now
        refresh(silent = true)
    }

    private suspend fun loadAll(silent: Boolean = false) {
        // Every write below depends on this owner still being active once the calls return.
        val owner = kala.auth.activeUser
        // Un rafraîchissement lancé avant un clic ne doit pas écrire après le
        // changement, même si le token du premier compte est encore valide.
        val cacheGeneration = kala.auth.cacheGeneration(owner)
        try {
            val accountJson = kala.api.call("get-account", owner = owner)
            // Ne mettre à jour l'affichage qu'après l'écriture atomique du
            // cache. Un redémarrage entre ces deux étapes ne doit jamais
            // montrer une vérité plus récente qu'elle l'est réellement sur disque.
            if (!kala.auth.saveAccountCache(accountJson.toString(), owner, cacheGeneration) ||
                kala.auth.activeUser != owner
            ) return
            account.value = parseAccount(accountJson)
            // Un compte administrateur actif déclenche la vérification de son
            // accès au Journal ; tout autre compte le perd.
            val isAdmin = accountJson.optString("role") == "admin"
            if (isAdmin && accountJson.optString("status") == "active") {
                if (!adminJournalAllowed()) startAdminChecks(immediate = true)
            } else {
                applyJournalGrant(owner, null)
            }
            val accountDenial = ManagedConfigCache.accountDenial(
                accountJson,
                System.currentTimeMillis(),
            )
            // rights_verification_required keeps the cached view with a warning. Any other denial
            // clears the cache and shows the denial.
            if (accountDenial != null) {
                if (accountDenial != "rights_verification_required") {
                    invalidateCache(owner, null, accountDenial)
                    offline.value = false
                    refreshWarning.value = null
                    message.value = Messages.fr(accountDenial)
                    return
                }
                showCached()
                offline.value = false
                refreshWarning.value = Messages.fr(accountDenial)
                return
            }
            // Profiles are fetched only after the account passes every denial check.
            val profilesJson = kala.api.call("get-profiles", owner = owner)
            if (!kala.auth.saveProfilesCache(profilesJson.toString(), owner, cacheGeneration) ||
                kala.auth.activeUser != owner
            ) return
            profiles.value = parseProfiles(profilesJson)
            updateDownloaded()

            // Un profil disparu du serveur pendant une session active ne doit pas
            // continuer à transmettre avec une autorisation périmée.
            val activeId = TunnelSession.serverId
            // A tunnel of this account whose profile is no longer listed is stopped.
            if (kala.auth.vpnOwner == owner && activeId != null &&
                profiles.value.none { it.id == activeId } &&
                TunnelVpnService.serviceRunning.value
            ) {
                TunnelVpnService.stop(getApplication())
            }

            offline.value = false
            refreshWarning.value = null
            // Only these three denial messages are cleared by a successful load. Other errors stay
            // until the next task.
            if (message.value == Messages.fr("user_expired") ||
                message.value == Messages.fr("rights_verification_required") ||
                message.value == Messages.fr("config_expired")
            ) message.value = null
            ensureSelection()
            // Prefetching starts only after a complete online load.
            schedulePrefetch(owner)
        } catch (e: ApiException) {
            // An error for an account that is no longer active is dropped without any message.
            if (kala.auth.activeUser != owner) return
            // Une interdiction explicite du serveur supprime les configurations
            // de ce compte : les réafficher hors ligne serait une vérité fausse.
            if (e.code in ManagedConfigCache.accountStops) {
                invalidateCache(owner, null, e.code)
                offline.value = false
                refreshWarning.value = null
                message.value = Messages.fr(e.code)
                return
            }
            // Seule une erreur de vérification réessayable autorise l'affichage
            // des données enregistrées.
            if (ManagedConfigCache.canRetryVerification(e.code)) {
                showCached()
                offline.value = true
                refreshWarning.value = "Actualisation différée · données enregistrées"
                if (!silent) message.value = Messages.fr(e.code)
                ensureSelection()
                return
            }
            // Any other API error propagates to refresh or the calling task.
            throw e
        }
        ensureSelection()
    }

    /**
     * Returns null when there is no cached configuration, or when the configuration is unreadable
     * or no longer valid, so the caller downloads again.
     */
    internal fun cachedDownload(profileId: String, owner: String): ManagedConfigCache.Download? {
        val cached = kala.auth.configCache(profileId, owner) ?: return null
        // Parsed outside the try below, so an unreadable account cache raises its exception to the
        // caller.
        val accountCache = kala.auth.accountCacheFor(owner)
            ?.let { org.json.JSONObject(it) }
        return try {
            ManagedConfigCache.download(
                org.json.JSONObject(cached),
                accountCache,
                System.currentTimeMillis(),
            )
        } catch (error: ApiException) {
            // Sinon, une panne réseau passagère conserverait indéfiniment un
            // droit connu comme révoqué.
            if (error.code in ManagedConfigCache.accountStops) throw error
            null
        } catch (_: Exception) {
            // Un cache altéré déclenche seulement un nouveau téléchargement.
            null
        }
    }

    internal suspend fun requestConfig(
        profileId: String,
        prefetch: Boolean,
        owner: String = kala.auth.activeUser,
    ): org.json.JSONObject {
        // Callers in this class always pass true. A false value throws IllegalArgumentException
        // with this message.
        require(prefetch) {
            "La validation du tunnel appartient au service VPN"
        }
        // Taken before the request, so a save after an account change or invalidation is refused.
        val generation = kala.auth.cacheGeneration(owner)
        val body = org.json.JSONObject().put("profile_id", profileId)
            .put("device_name", DeviceKey.deviceName())
            .put("public_key", DeviceKey.publicKeyB64())
            .put("prefetch", true)
        val result = kala.api.call("get-connection-config", body, owner)
        val cachedAccount = kala.auth.accountCacheFor(owner)
            ?.let { org.json.JSONObject(it) }
        // The return value is discarded. Any exception raised here prevents the save below.
        ManagedConfigCache.download(result, cachedAccount, System.currentTimeMillis())
        // A refused save means the account's rights changed during the request, reported as
        // rights_changed.
        if (!kala.auth.saveConfigCache(
                profileId,
                ManagedConfigCache.cacheJson(result),
                owner,
                generation,
            )
        ) throw ApiException("rights_changed", "Droits du compte modifiés")
        // The downloads view is updated only for the account on screen.
        if (kala.auth.activeUser == owner) updateDownloaded()
        return result
    }

    internal fun schedulePrefetch(owner: String) {
        // No prefetch for an inactive account, a missing session or while offline.
        if (owner.isBlank() || kala.auth.activeUser != owner ||
            !kala.auth.hasSession(owner) || offline.value
        ) return
        // A running prefetch is not restarted, even if the profile list has changed.
        if (prefetchJob?.isActive == true) return
        val selectedId = selected.value
        // Profils non expirés, le profil sélectionné en premier.
        val ids = profiles.value
            .filter { !it.expired }
            .sortedBy { it.id != selectedId }
            .map { it.id }
        if (ids.isEmpty()) return
        prefetchJob = viewModelScope.launch { PrefetchLoop(ids, this@AppViewModel, owner)() }
    }

    fun prepareExport(info: ProfileInfo, onReady: (LocalConfig) -> Unit) {
        launchTask {
            // Uses the cache when it is valid, and otherwise downloads for the account active at
            // this moment.
            val cached = cachedDownload(info.id, kala.auth.activeUser)
            val json = cached?.json ?: requestConfig(info.id, true)
            val clean = withContext(Dispatchers.Default) {
                ExportPlainDecrypt(json)()
            }
            val config = org.json.JSONObject(clean)
            // The protocol is lowercased and removed from the object, so the cfg holds only the
            // remaining fields.
            val proto = config.getString("protocol").lowercase()
            config.remove("protocol")
            onReady(LocalConfig(name = info.name, protocol = proto, cfg = config,
                meta = ConfigMeta(origin = "created")))
        }
    }

    // Prépare la configuration du profil sélectionné, puis laisse l'appelant
    // démarrer le VPN.
    fun connect(onReady: () -> Unit) {
        // Ignored while busy or with nothing selected.
        if (busy.value) return
        val id = selected.value ?: return
        // Local configurations bypass every server check below.
        if (id.startsWith("local:")) {
            connectLocal(id.removePrefix("local:"), onReady)
            return
        }
        // An id missing from the current profile list does nothing.
        val info = profiles.value.firstOrNull { it.id == id } ?: return
        val owner = kala.auth.activeUser
        launchTask {
            try {
                // The previous tunnel is stopped first, so a failure below leaves no VPN running.
                if (TunnelVpnService.serviceRunning.value) stopForHandover()
                // Checked again after each suspension, because the account may change while the
                // task waits.
                if (kala.auth.activeUser != owner || !kala.auth.hasSession(owner)) {
                    throw ApiException(
                        "unauthenticated",
                        Messages.fr("unauthenticated"),
                    )
                }
                // A false result from kala.local.noteTime() stops the connection before any rights
                // are checked.
                if (!kala.local.noteTime()) {
                    throw UserFacingException("L'heure du téléphone est incorrecte.")
                }
                val cachedAccount = kala.auth.accountCacheFor(owner)
                    ?.let { org.json.JSONObject(it) }
                // An account that needs verification is reloaded first. loadAll may throw, which
                // stops the connection.
                if (ManagedConfigCache.accountDenial(cachedAccount, System.currentTimeMillis()) ==
                    "rights_verification_required"
                ) {
                    loadAll()
                }
                if (kala.auth.activeUser != owner) {
                    throw ApiException(
                        "unauthenticated",
                        Messages.fr("unauthenticated"),
                    )
                }
                // Reread after the possible reload. Any denial aborts with its own code, which the
                // catch below maps to cache invalidation.
                ManagedConfigCache.accountDenial(
                    kala.auth.accountCacheFor(owner)?.let { org.json.JSONObject(it) },
                    System.currentTimeMillis(),
                )?.let { denial ->
                    throw ApiException(denial, Messages.fr(denial))
                }
                // A fresh download is followed by a reread from the cache, so the tunnel always
                // uses the cache-validated form and its revision and validity date.
                var download = cachedDownload(info.id, owner)
                if (download == null) {
                    requestConfig(info.id, true, owner)
                    download = cachedDownload(info.id, owner)
                        ?: throw ApiException(
                            "cache_missing",
                            Messages.fr("cache_missing"),
                        )
                }
                // Le travail CPU volumineux sort du thread UI.
                val clean = withContext(Dispatchers.Default) {
                    ConnectPlainDecrypt(download)()
                }
                val profile = profileFromConfig(info.name, org.json.JSONObject(clean))
                // Checked once more after the CPU work, just before the session fields are
                // written.
                if (kala.auth.activeUser != owner || !kala.auth.hasSession(owner)) {
                    throw ApiException(
                        "unauthenticated",
                        Messages.fr("unauthenticated"),
                    )
                }
                kala.auth.vpnOwner = owner
                TunnelSession.profile = profile
                TunnelSession.sessionId = null
                TunnelSession.streamId = null
                TunnelSession.serverId = info.id
                TunnelSession.configRev = download.revision
                TunnelSession.origin = "automatique (configuration téléchargée)"
                TunnelSession.expiresAtMs = download.until
                kala.auth.vpnProfileName = info.name
                // The id used for reconnecting is stored only when automatic reconnection is
                // enabled.
                kala.auth.vpnProfileId = info.id.takeIf { kala.settings.autoReconnect }
                onReady()
            } catch (e: ApiException) {
                // Une interdiction du serveur invalide le cache concerné.
                when (e.code) {
                    in ManagedConfigCache.accountStops -> invalidateCache(owner, null, e.code)
                    in ManagedConfigCache.profileStops -> invalidateCache(owner, info.id, e.code)
                }
                throw e
            }
        }
    }

    /** Marque un export comme consommé, puis resynchronise le compte. */
    fun useExport(onOk: () -> Unit, onFail: (String) -> Unit) {
        // Runs outside launchTask, so it does not take the mutex and does not affect busy.
        viewModelScope.launch {
            try {
                kala.api.call("use-export")
                // The account is reloaded on both paths. A failure to reload is ignored, and the
                // callback still runs.
                runCatching { account.value = kala.api.account() }
                onOk()
            } catch (t: Throwable) {
                runCatching { account.value = kala.api.account() }
                onFail(Messages.of(t))
            }
        }
    }

    /** Déconnecte et retire le compte actif. */
    fun logout() {
        launchTask {
            // The active account is read when the task runs, not when logout is called.
            val active = kala.auth.activeUser
            removeAccountInternal(active)
        }
    }

    private fun launchTask(clearMessage: Boolean = true, block: suspend () -> Unit) {
        // The owner is captured at call time, so a task queued before an account switch is
        // skipped.
        val owner = kala.auth.activeUser
        // Compteur des tâches en cours : busy reste vrai tant qu'il en reste une.
        pendingTasks += 1
        busy.value = true
        viewModelScope.launch {
            try {
                // Les tâches s'exécutent une à une ; une tâche lancée pour un
                // autre compte que le compte actif est ignorée.
                taskMutex.withLock {
                    // A skipped task still runs finally, so busy is still decremented.
                    if (kala.auth.activeUser != owner) return@withLock
                    if (clearMessage) {
                        message.value = null
                        notice.value = null
                    }
                    try {
                        block()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (t: Throwable) {
                        // An unauthenticated error for the still-active account, whose session is
                        // gone, removes that account before the message is shown.
                        if (t is ApiException &&
                            t.code == "unauthenticated" &&
                            kala.auth.activeUser == owner &&
                            !kala.auth.hasSession(owner)
                        ) {
                            runCatching { removeAccountInternal(owner) }
                        }
                        // The message is set even after a removal, so the user sees why the
                        // account was removed.
                        message.value = Messages.of(t)
                    }
                }
            } finally {
                pendingTasks -= 1
                // Example: two overlapping tasks give a count of 2. When the first finishes, busy
                // stays true, and it turns false only after the second.
                busy.value = pendingTasks > 0
            }
        }
    }
}
