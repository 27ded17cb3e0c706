/*
 * Lists the settings screens where the assistant may be picked, most specific first. open stops at
 * the first launch that succeeds.
 */
package com.torbeza.vpn.radio

import android.provider.Settings

object AssistantSettingsRoute {
    val actions = listOf(Settings.ACTION_VOICE_INPUT_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
        Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_SETTINGS)

    fun open(launch: (String) -> Boolean) = actions.any(launch)
}
