/*
 * Tries the default-apps settings, then the general settings, and shows a notice only if both
 * fail.
 */
package com.torbeza.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class DefaultAppsSettingsAction(
    private val context: Context,
    private val noticeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // && short-circuits, so the general settings are tried only when the first attempt returns
        // false.
        if (
            !openSettings(context, "android.settings.MANAGE_DEFAULT_APPS_SETTINGS") &&
            !openSettings(context, "android.settings.SETTINGS")
        ) {
            noticeState.value = "Ouvrez les paramètres Android manuellement."
        }
    }
}
