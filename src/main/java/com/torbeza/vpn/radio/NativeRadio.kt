/*
 * Switches one subscription's user-allowed network types between an LTE-only mask and a
 * UMTS/HSPA-only mask through carrier privileges, and records enough to undo the change. begin
 * builds a NativeRadioPlan from the current user and carrier masks and returns a Session. Each
 * Session.step re-checks the subscription and privileges, persists the subscription, original,
 * target and previous masks, then writes and verifies. The ORIGINAL key marks a pending restore:
 * begin refuses while it exists, and restore writes the original back and clears all four keys.
 */
package com.torbeza.vpn.radio

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bascule la préférence radio 4G/3G via les privilèges opérateur. */
object NativeRadio {
    private const val PREFS = "ip_watch_options"
    private const val ORIGINAL = "native_radio_original"
    private const val TARGET = "native_radio_target"
    private const val PREVIOUS = "native_radio_previous"
    private const val SUB = "native_radio_sub"

    /**
     * True from the first committed step until restore succeeds.
     */
    fun pending(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(ORIGINAL)

    class Session(
        private val context: Context,
        val sub: Int,
        val tm: TelephonyManager,
        val plan: NativeRadioPlan,
    ) {
        private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Vérifie l'autorisation avant et après le calcul du masque et persiste avant l'écriture. */
        suspend fun step(action: Int, allowed: () -> Boolean) = withContext(Dispatchers.IO) {
            // Aborts when the default data subscription changed since begin or privileges were
            // lost.
            check(allowed() && SubscriptionManager.getDefaultDataSubscriptionId() == sub &&
                tm.hasCarrierPrivileges())
            val current = read(tm)
            // Before any write, TARGET is absent, so the original is expected; afterwards it is
            // the last mask this code wrote.
            val expected = prefs.getLong(TARGET, plan.original)
            // Any other mask means an outside change, which is left untouched.
            check(current == expected || current == plan.original) {
                "Réglage radio modifié par ailleurs"
            }
            val mask = plan.mask(action)
            // A cancellation between the two checks stops here, before anything is persisted or
            // written.
            check(allowed()) { "Recherche interrompue" }
            // An already applied mask causes no commit and no write.
            if (mask != current) {
                // Committed before writing, so an interrupted write still leaves restore what it
                // needs.
                check(prefs.edit()
                    .putInt(SUB, sub).putLong(ORIGINAL, plan.original)
                    .putLong(TARGET, mask).putLong(PREVIOUS, current)
                    .commit())
                write(tm, mask)
            }
        }
    }

    /** True uniquement si les privilèges opérateur et la configuration permettent les modes 4G et 3G. */
    fun available(
        ctx: Context,
        sub: Int = SubscriptionManager.getDefaultDataSubscriptionId(),
    ): Boolean {
        // Returns false below API 33 or without privileges.
        if (Build.VERSION.SDK_INT < 33 || !hasRights(ctx, sub)) return false
        // Any exception from the telephony calls yields false.
        return runCatching {
            val tm = ctx.getSystemService(TelephonyManager::class.java).createForSubscriptionId(sub)
            NativeRadioPlan(read(tm), tm.getAllowedNetworkTypesForReason(
                TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_CARRIER)).supported
        }.getOrDefault(false)
    }

    /** Vérifie les privilèges opérateur pour l'abonnement donné. */
    internal fun hasRights(ctx: Context, sub: Int) =
        Build.VERSION.SDK_INT >= 33 && sub >= 0 && runCatching {
            ctx.getSystemService(TelephonyManager::class.java)
                .createForSubscriptionId(sub).hasCarrierPrivileges()
        }.getOrDefault(false)

    internal fun read(tm: TelephonyManager) =
        tm.getAllowedNetworkTypesForReason(TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_USER)

    internal fun write(tm: TelephonyManager, value: Long) {
        check(tm.hasCarrierPrivileges()) { "Privilèges opérateur indisponibles" }
        tm.setAllowedNetworkTypesForReason(
            TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_USER, value)
        // Throws if the platform did not apply the value.
        check(read(tm) == value) { "Préférence radio non confirmée" }
    }

    suspend fun begin(ctx: Context, sub: Int): Session = withContext(Dispatchers.IO) {
        // Refuses while an earlier change awaits restore, so ORIGINAL is never replaced by an
        // already modified mask.
        check(Build.VERSION.SDK_INT >= 33 && available(ctx, sub) && !pending(ctx)) {
            "Commande radio indisponible ou restauration requise"
        }
        val tm = ctx.getSystemService(TelephonyManager::class.java)
            .createForSubscriptionId(sub)
        val plan = NativeRadioPlan(read(tm), tm.getAllowedNetworkTypesForReason(
            TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_CARRIER))
        check(plan.supported) { "La configuration SIM ne permet pas les deux modes" }
        Session(ctx.applicationContext, sub, tm, plan)
    }

    suspend fun restore(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < 33) return@withContext false
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Nothing recorded means nothing to undo, which counts as success.
        if (!prefs.contains(ORIGINAL)) return@withContext true
        runCatching {
            // The defaults -1 and 0 make the check below fail when keys are missing.
            val sub = prefs.getInt(SUB, -1)
            val original = prefs.getLong(ORIGINAL, 0)
            val target = prefs.getLong(TARGET, 0)
            val previous = prefs.getLong(PREVIOUS, 0)
            check(original > 0 && hasRights(ctx, sub) &&
                SubscriptionManager.getDefaultDataSubscriptionId() == sub)
            val tm = ctx.getSystemService(TelephonyManager::class.java)
                .createForSubscriptionId(sub)
            val current = read(tm)
            // Only original matters for mayRestore, so the carrier mask is a full bit set.
            val plan = NativeRadioPlan(original, -1L)
            // Also accepts the mask from before the last write, as when that write was not
            // confirmed.
            check(plan.mayRestore(current, target) ||
                (previous != 0L && current == previous))
            // Keys are removed only once the original is back. Any failure returns false and keeps
            // them for a later attempt.
            if (current != original) write(tm, original)
            check(prefs.edit()
                .remove(ORIGINAL).remove(TARGET).remove(PREVIOUS).remove(SUB).commit())
            true
        }.getOrDefault(false)
    }
}
