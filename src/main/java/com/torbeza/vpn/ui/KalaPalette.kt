/*
 * Holds the theme choice and the system dark flag as Compose state, and combines them through
 * ThemeMode.isDark into the single flag that Kala reads.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torbeza.vpn.settings.ThemeMode

/**
 * Both inputs start from fixed defaults, 0 and true, until something assigns them.
 */
internal object KalaPalette {
    /** Mode choisi : voir [ThemeMode]. */
    var mode by mutableStateOf(0)

    /** Thème sombre du système, requis par [ThemeMode.isDark]. */
    var systemDark by mutableStateOf(true)

    /** Vrai si l'interface doit être sombre. Elle lit [mode] et [systemDark], des états
     *  Compose, donc ses lecteurs se recomposent quand l'un d'eux change. */
    val dark: Boolean get() = ThemeMode.isDark(mode, systemDark)
}
