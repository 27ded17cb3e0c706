/*
 * Performs one assistant step. Action 0 sets a restore mark and calls set with true, action 1
 * calls set with false and clears the mark, and any other action calls set with false and leaves
 * the mark alone. The step then waits at most five seconds for STARTED.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.torbeza.vpn.radio.AirplaneAssistant
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

internal suspend fun ipWatchRun(
    action: Int,
    preferences: SharedPreferences,
    attempted: Ref.BooleanRef,
    assistant: AirplaneAssistant,
    ctx: Context,
    sub: Int,
    lifecycle: Lifecycle,
    stopRequested: MutableState<Boolean>,
    autoRun: MutableState<Boolean>,
    autoEnabled: MutableState<Boolean>,
    recovery: MutableState<Boolean>,
    wanted: List<String>,
    airplaneOn: MutableState<Boolean>
) {
    // Throws IllegalStateException with the message below if IpWatchSearch.active returns false,
    // before any preference or assistant change.
    check(
        IpWatchSearch.active(
            sub,
            assistant,
            ctx,
            lifecycle,
            stopRequested,
            autoRun,
            autoEnabled
        )
    ) { "Recherche interrompue" }
    if (action == 0) {
        // commit() writes synchronously, so the mark is stored before set runs, and check throws
        // if the write fails.
        check(preferences.edit().putBoolean("restore_pending", true).commit())
        rememberIpWatchSetRecovery(recovery, true)
        attempted.element = true
    }
    val enable = action == 0
    val function = IpWatchMayContinue(
        action,
        sub,
        stopRequested,
        autoRun,
        autoEnabled,
        ctx,
        wanted
    )
    // IpWatchMayContinue gets the same action, so for action 1 the callback always answers true.
    assistant.set(ctx, enable, function)
    rememberIpWatchSetAirplaneOn(airplaneOn, assistant.state(ctx))
    if (action == 1) {
        // The mark is removed only after set returns, and apply() stores the change
        // asynchronously.
        preferences.edit().remove("restore_pending").apply()
        rememberIpWatchSetRecovery(recovery, false)
    }
    // Throws TimeoutCancellationException if STARTED is not reached within 5000 ms.
    withTimeout(5_000L) {
        ipWatchAwaitStarted(lifecycle, stopRequested)
    }
}
