/*
 * Switches airplane mode by acting as the selected voice assistant and starting the system's voice
 * airplane-mode activity. set records one pending ticket with a random nonce and a deadline, then
 * asks the attached service to show a session that carries the nonce. The session's onShow calls
 * dispatch, which launches the system activity if the ticket accepts the request. onTaskFinished
 * calls complete, and onDestroy calls sessionLost. set polls until the ticket is completed and the
 * global setting matches the request. It fails on ticket failure, loss of the assistant role, or
 * timeout. The shared service and pending fields allow only one command at a time.
 */
package com.torbeza.vpn.radio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.service.voice.VoiceInteractionService
import java.util.UUID
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

object AirplaneAssistant {
    private const val TOKEN = "com.torbeza.vpn.radio.REQUEST"
    /**
     * Serves as both the ticket deadline and the withTimeout bound, so both end at the same time.
     */
    private const val TTL = 8_000L

    private var service: KalaVoiceService? = null
    private var pending: VoiceRadioTicket? = null

    val inFlight get() = pending != null

    /**
     * If isActiveService throws, the failure is read as not selected.
     */
    fun selected(ctx: Context) = runCatching {
        VoiceInteractionService.isActiveService(ctx, ComponentName(ctx, KalaVoiceService::class.java))
    }.getOrDefault(false)
    fun ready(ctx: Context) = selected(ctx) && service != null && target(ctx) != null
    /**
     * Tries the settings screens in order and stops at the first one that starts.
     */
    fun openAssistantSettings(ctx: Context) = AssistantSettingsRoute.open { action ->
        runCatching { ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }
    fun systemCommandAvailable(ctx: Context) = target(ctx) != null
    /**
     * Any nonzero value means on, and an unset value reads as off.
     */
    fun state(ctx: Context) = Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    // Only a system (or updated system) app may handle the voice airplane-mode command.
    private fun target(ctx: Context): ComponentName? {
        val intent = Intent("android.settings.VOICE_CONTROL_AIRPLANE_MODE").addCategory(Intent.CATEGORY_VOICE)
        val info = ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_SYSTEM_ONLY)?.activityInfo ?: return null
        if (info.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) return null
        return ComponentName(info.packageName, info.name)
    }

    internal fun attach(value: KalaVoiceService) { service = value }
    internal fun detach(value: KalaVoiceService) {
        // A late callback from an older service instance must not clear a newer one.
        if (service !== value) return
        service = null
        // Fails the in-flight command so set's loop throws at once instead of waiting for the
        // timeout.
        pending?.failed = true
    }

    suspend fun set(ctx: Context, enabled: Boolean, allowed: () -> Boolean = { true }) {
        check(ready(ctx)) { "Assistant ou commande système indisponible" }
        check(pending == null) { "Commande déjà en cours" }
        check(allowed()) { "Commande annulée" }
        // If the setting already matches, no session is shown.
        if (state(ctx) == enabled) return

        val nonce = UUID.randomUUID().toString()
        val deadline = SystemClock.elapsedRealtime() + TTL
        val ticket = VoiceRadioTicket(nonce, enabled, deadline, allowed)
        // Set before showSession so that dispatch, called from the session's onShow, finds it.
        pending = ticket

        try {
            checkNotNull(service).showSession(Bundle().apply {
                putString(TOKEN, ticket.nonce)
            }, 0)
            withTimeout(TTL) {
                // The task finishing is not enough: the global setting must also show the
                // requested value.
                while (!ticket.completed || state(ctx) != enabled) {
                    check(!ticket.failed && selected(ctx)) { "Commande refusée" }
                    delay(100)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // A timeout surfaces as IllegalStateException, like the check failures.
            error("Délai de commande radio dépassé")
        } finally {
            // The identity check means this call clears only its own ticket.
            if (pending === ticket) pending = null
        }
    }

    internal fun dispatch(ctx: Context, args: Bundle?, launch: (Intent) -> Unit): Boolean {
        val ticket = pending ?: return false
        val target = target(ctx) ?: return false
        if (!ticket.accept(args?.getString(TOKEN), SystemClock.elapsedRealtime(), ready(ctx))) {
            // A rejected request that carries this ticket's nonce fails the ticket so set stops
            // early. Sessions without the nonce are only dismissed.
            if (args?.getString(TOKEN) == ticket.nonce) ticket.failed = true
            return false
        }
        return try {
            launch(Intent("android.settings.VOICE_CONTROL_AIRPLANE_MODE")
                .addCategory(Intent.CATEGORY_VOICE)
                .setComponent(target)
                .putExtra(Settings.EXTRA_AIRPLANE_MODE_ENABLED, ticket.enabled)
                .putExtra(TOKEN, ticket.nonce))
            true
        } catch (_: Exception) {
            // If the launch throws, set's loop fails, and false makes the session hide.
            ticket.failed = true
            false
        }
    }

    internal fun complete(intent: Intent?) { pending?.complete(intent?.getStringExtra(TOKEN)) }
    /**
     * Only a session lost before completion fails the ticket.
     */
    internal fun sessionLost() { pending?.takeIf { !it.completed }?.failed = true }
}
