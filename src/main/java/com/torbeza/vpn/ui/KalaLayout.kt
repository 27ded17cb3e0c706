/*
 * Turns a width in dp into one of three size classes and derives text, icon, gutter and button
 * sizes from that class.
 */
package com.torbeza.vpn.ui

/**
 * Responsivité simple et stable pour smartphones étroits, écrans moyens et tablettes.
 * On raisonne en dp (densité d'affichage), pas en pixels physiques.
 */
internal object KalaLayout {
    enum class Width { COMPACT, MEDIUM, EXPANDED }

    /**
     * The upper bounds are exclusive: 359 is COMPACT, 360 and 599 are MEDIUM, and 600 is EXPANDED.
     */
    fun width(dp: Int): Width = when {
        dp < 360 -> Width.COMPACT
        dp < 600 -> Width.MEDIUM
        else -> Width.EXPANDED
    }

    fun titleScale(dp: Int): Float = if (width(dp) == Width.COMPACT) 0.875f else 1f
    fun navTextSp(dp: Int): Int = if (width(dp) == Width.COMPACT) 10 else 12
    fun navIconDp(dp: Int): Int = if (width(dp) == Width.COMPACT) 22 else 24
    fun gutterDp(dp: Int): Int = when (width(dp)) {
        Width.COMPACT -> 12
        Width.MEDIUM -> 16
        Width.EXPANDED -> 24
    }

    /** Taille du bouton de connexion, plus petite sur les écrans étroits ou courts. */
    fun connectButtonDp(widthDp: Int, heightDp: Int): Int = when {
        // Either dimension can shrink the button: a screen 800 wide but 500 tall gives 160.
        widthDp < 360 || heightDp < 520 -> 160
        widthDp < 600 || heightDp < 680 -> 192
        else -> 208
    }
}
