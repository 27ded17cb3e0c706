/*
 * Works out every theme colour and the flat background brush from the current dark or light flag
 * each time one is read, and holds the shared corner shapes.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Système de design Kala vpn : couleurs et formes partagées.
 *
 * Les propriétés sont volontairement non-`val` (accesseurs) : elles lisent
 * [KalaPalette.mode], un état Compose, donc quiconque lit une couleur est
 * automatiquement recomposé quand l'utilisateur change le thème à chaud.
 */
internal object Kala {
    /**
     * Delegates to KalaPalette.dark, so a change of the system theme, and not only of the chosen
     * mode, also recomposes every reader of a colour.
     */
    private val isDark: Boolean get() = KalaPalette.dark

    // Bleu nuit profond — jamais le noir pur.
    val navy get() = if (isDark) Color(0xFF0B1220) else Color.White
    /**
     * In dark mode the page background is the same colour as navy; only light mode uses a separate
     * off-white.
     */
    val bg get() = if (isDark) navy else Color(0xFFF6F8FB)
    val navyLight get() = if (isDark) Color(0xFF111827) else Color.White
    /**
     * Alias of navyLight, so changing navyLight also changes every card.
     */
    val card get() = navyLight
    val cardBorder get() = if (isDark) Color(0xFF344155) else Color(0xFFD9DEE7)
    val gold get() = if (isDark) Color(0xFF60A5FA) else Color(0xFF2563EB)                      // accent.
    val green get() = if (isDark) Color(0xFF68D89D) else Color(0xFF147A43)                      // succès.
    val red get() = if (isDark) Color(0xFFFF8794) else Color(0xFFB42334)                       // erreur.
    val textDim get() = if (isDark) Color(0xFF94A3B8) else Color(0xFF626B78)
    val ink get() = if (isDark) Color(0xFFF9FAFB) else Color(0xFF111827)                       // texte principal.

    // Arrondis partagés : les cartes sont plus arrondies que les petits éléments.
    val cardShape = RoundedCornerShape(16.dp)
    /**
     * These are fixed values rather than getters, because the shapes do not depend on the theme.
     */
    val smallShape = RoundedCornerShape(8.dp)

    /** Fond plat : dégradé de [bg] vers [bg]. */
    val background get() = Brush.verticalGradient(listOf(bg, bg))
}
