/*
 * Shows a theme picker with three rows, each holding a drawn preview, a title and a subtitle. A
 * tap stores the chosen mode in AppSettings and passes it to KalaPalette.setMode. The integer
 * codes in CHOICES (0, 1, 2) are shared by the settings value, the palette call and ThemePreview,
 * which maps each code to fixed colors. Because those colors are fixed, every preview looks the
 * same whatever palette is active.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torbeza.vpn.settings.AppSettings

/** Choix du thème de l'application (clair / sombre / automatique). Persisté et
 * appliqué immédiatement à toute l'app via [KalaPalette.setMode]. */
@Composable
fun AppearancePage(settings: AppSettings) {
    // remember reads settings.themeMode only on first composition, so afterwards this local state
    // alone drives the check mark; the click handler keeps it in step with the stored setting.
    var mode by remember { mutableStateOf(settings.themeMode) }

    Text("Thème de l'application", color = Kala.ink, style = MaterialTheme.typography.titleMedium)
    Text(
        "Appliqué à tous les écrans. Votre choix est enregistré automatiquement.",
        color = Kala.textDim, style = MaterialTheme.typography.bodySmall
    )
    HorizontalDivider(color = Kala.cardBorder)

    // The check appears on at most one row: a stored value outside 0–2 matches no choice and shows
    // none.
    CHOICES.forEach { choice ->
        val selected = mode == choice.mode
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Updating local state first recomposes this page; without it the check would
                    // stay on the old row, since remember never rereads settings.
                    mode = choice.mode
                    settings.themeMode = choice.mode
                    KalaPalette.mode = choice.mode
                },
            shape = Kala.smallShape,
            color = Kala.bg,
            contentColor = Kala.ink
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ThemePreview(choice.mode)
                // weight(1f) gives the text the width left over by the 48 dp preview and the check
                // icon, which pushes the icon to the row's end.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    Text(choice.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        choice.subtitle,
                        modifier = Modifier.padding(top = 8.dp),
                        color = Kala.textDim,
                        fontSize = 12.sp
                    )
                }
                if (selected) {
                    Icon(Icons.Default.Check, "Sélectionné", tint = Kala.gold)
                }
            }
        }
    }
}

/**
 * mode is the same integer code that settings.themeMode and KalaPalette.setMode take.
 */
private data class ThemeChoice(val mode: Int, val title: String, val subtitle: String)

/**
 * List order sets display order, so the automatic choice, code 0, comes first.
 */
private val CHOICES = listOf(
    ThemeChoice(0, "Automatique", "Suit le mode clair ou sombre de votre téléphone"),
    ThemeChoice(1, "Clair", "Fond clair, cartes blanches"),
    ThemeChoice(2, "Sombre", "Fond bleu nuit, ménage la batterie"),
)

/** Aperçu visuel du thème, dessiné librement avec les couleurs de chaque mode
 * (indépendantes de la palette courante). */
@Composable
private fun ThemePreview(mode: Int) {
    Canvas(
        modifier = Modifier
            .size(width = 48.dp, height = 64.dp)
            .clip(Kala.smallShape)
    ) {
        val w = size.width
        // Any code other than 1 or 2, including 0, falls through to the split preview.
        when (mode) {
            1 -> drawThemePreviewPage(0f, w, dark = false)
            2 -> drawThemePreviewPage(0f, w, dark = true)
            else -> { // automatique : moitié sombre / moitié claire
                // On the 48 dp canvas each half is 24 dp wide, with dark on the left and light on
                // the right.
                drawThemePreviewPage(0f, w / 2, dark = true)
                drawThemePreviewPage(w / 2, w / 2, dark = false)
            }
        }
    }
}

/**
 * Draws a small page inside the vertical band from startX to startX + width over the full canvas
 * height: background, outlined card, accent bar, then a second card.
 */
private fun DrawScope.drawThemePreviewPage(startX: Float, width: Float, dark: Boolean) {
    val bg = if (dark) Color(0xFF0B1220) else Color(0xFFF6F8FB)
    val card = if (dark) Color(0xFF111827) else Color.White
    val line = if (dark) Color(0xFF344155) else Color(0xFFD9DEE7)
    val accent = if (dark) Color(0xFF60A5FA) else Color(0xFF2563EB)

    drawRect(color = bg, topLeft = Offset(startX, 0f), size = Size(width, size.height))
    val pad = 6.dp.toPx()
    // With 6 dp padding on each side, a 24 dp band gives a 12 dp card; coerceAtLeast(1f) keeps the
    // width positive when the band is narrower than twice the padding.
    val cw = (width - 2 * pad).coerceAtLeast(1f)
    drawRoundRect(
        color = card, topLeft = Offset(startX + pad, 8.dp.toPx()),
        size = Size(cw, 16.dp.toPx()), cornerRadius = CornerRadius(8.dp.toPx())
    )
    // Repeats the card's rectangle with a Stroke style, so a 1 dp outline is drawn over the fill.
    drawRoundRect(
        color = line, topLeft = Offset(startX + pad, 8.dp.toPx()),
        size = Size(cw, 16.dp.toPx()), cornerRadius = CornerRadius(8.dp.toPx()),
        style = Stroke(width = 1.dp.toPx())
    )
    // The top offsets 8, 30 and 42 dp stack the shapes at 8–24, 30–38 and 42–52 dp, all within the
    // 64 dp height.
    drawRoundRect(
        color = accent, topLeft = Offset(startX + pad, 30.dp.toPx()),
        size = Size(cw, 8.dp.toPx()), cornerRadius = CornerRadius(8.dp.toPx())
    )
    drawRoundRect(
        color = card, topLeft = Offset(startX + pad, 42.dp.toPx()),
        size = Size(cw, 10.dp.toPx()), cornerRadius = CornerRadius(8.dp.toPx())
    )
}
