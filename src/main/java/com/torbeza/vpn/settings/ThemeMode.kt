/*
 * Maps a stored theme code to dark or light; unknown codes follow the system setting.
 */
package com.torbeza.vpn.settings

object ThemeMode {
    const val AUTO = 0
    const val LIGHT = 1
    const val DARK = 2

    fun isDark(mode: Int, systemDark: Boolean): Boolean = when (mode) {
        LIGHT -> false
        DARK -> true
        else -> systemDark
    }
}
