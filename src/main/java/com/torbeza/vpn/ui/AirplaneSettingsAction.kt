/*
 * Opens the Android airplane mode settings, and the result of openSettings is ignored.
 */
package com.torbeza.vpn.ui

import android.content.Context

internal class AirplaneSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openSettings(context, "android.settings.AIRPLANE_MODE_SETTINGS")
    }
}
