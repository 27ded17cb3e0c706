/*
 * Handles the switch that allows automatic watching. Turning it off hands the same preferences,
 * gate and states to disarm. Turning it on resets the gate, saves the flag so it survives
 * reopening, sets the enabled state and shows a notice.
 */
package com.torbeza.vpn.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.torbeza.vpn.radio.IpAutoWatchGate

internal class AutoWatchToggle(
    private val autoGate: IpAutoWatchGate,
    private val preferences: SharedPreferences,
    private val autoEnabledState: MutableState<Boolean>,
    private val autoRunState: MutableState<Boolean>,
    private val stopRequestedState: MutableState<Boolean>,
    private val noticeState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (!enabled) {
            disarm(preferences, autoGate, autoEnabledState, autoRunState, stopRequestedState)
        } else {
            // The gate is reset before enabling, so earlier gate state does not carry into the new
            // session.
            autoGate.reset()
            // apply saves in the background, and the in-memory flag is set right after without
            // waiting.
            preferences
                .edit()
                .putBoolean("smart_watch_enabled_v218", true)
                .apply()
            autoEnabledState.value = true
            noticeState.value = "Surveillance autorisée. Elle sera conservée lors de la réouverture."
        }
    }
}
