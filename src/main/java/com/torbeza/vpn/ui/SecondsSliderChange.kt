/*
 * Stores the slider's seconds value, limited to 2 through 30, in both the state and the
 * preferences.
 */
package com.torbeza.vpn.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SecondsSliderChange(
    private val preferences: SharedPreferences,
    private val secondsState: MutableState<Int>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // toInt truncates, so 7.9 becomes 7, and 1.5 becomes 1 and is then raised to 2.
        secondsState.value = value.toInt().coerceIn(2, 30)
        preferences
            .edit()
            .putInt("seconds", secondsState.value)
            .apply()
    }
}
