/*
 * Tries to leave the assistant's state false and reports whether that worked.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.radio.AirplaneAssistant
import kotlinx.coroutines.CancellationException

internal suspend fun ipWatchRestored(
    assistant: AirplaneAssistant,
    ctx: Context
): Boolean {
    // Calls set only when state is true. Any Throwable but cancellation gives false, and so does a
    // state still true afterwards.
    return try {
        if (assistant.state(ctx)) {
            assistant.set(ctx, false)
        }
        !assistant.state(ctx)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        false
    }
}
