/*
 * Opens the digital assistant settings through AirplaneAssistant and reports the outcome in the
 * notice.
 */
package com.torbeza.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torbeza.vpn.radio.AirplaneAssistant

internal class AssistantSettingsAction(
    private val assistant: AirplaneAssistant,
    private val context: Context,
    private val noticeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The boolean result picks the message: true tells the user what to choose, and false
        // gives the manual path in Android settings.
        noticeState.value =
            if (assistant.openAssistantSettings(context)) {
                "Choisissez KalaVPN Pro dans Application d’assistance numérique, puis revenez ici."
            } else {
                "Ouverture impossible. Paramètres Android > Applications > Applications par défaut > Assistant numérique."
            }
    }
}
