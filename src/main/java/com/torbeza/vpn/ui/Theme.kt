/*
 * Builds the app's Compose theme from Kala tokens: font families, a type scale, shapes and light
 * or dark color schemes. It also provides a bordered card container and text helpers for flags,
 * byte counts, durations, countdowns and ISO timestamps. KalaTheme writes the system dark flag
 * into KalaPalette and reads KalaPalette.dark to choose a scheme. It tints the system bars to
 * match and picks a typography from the screen width through adaptiveTypography. The two date
 * helpers share one parse path: fractional seconds are stripped, then the text is parsed with an
 * offset pattern.
 */
package com.torbeza.vpn.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.torbeza.vpn.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Static Manrope files, one per weight; type() uses this family whenever title = true.
 */
val KalaTitleFont = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold)
)

/**
 * One variable Roboto resource, which localFamily exposes at four weights.
 */
val KalaBodyFont = localFamily(R.font.roboto_variable)

/**
 * Full-size scale as size/line height in sp; title roles use KalaTitleFont, body and label roles
 * use KalaBodyFont. adaptiveTypography only scales down from these values.
 */
private val KalaTypography = Typography(
    displayLarge = type(32, 40, FontWeight.Bold, title = true),
    displayMedium = type(32, 40, FontWeight.Bold, title = true),
    displaySmall = type(24, 32, FontWeight.SemiBold, title = true),
    headlineLarge = type(32, 40, FontWeight.Bold, title = true),
    headlineMedium = type(24, 32, FontWeight.SemiBold, title = true),
    headlineSmall = type(24, 32, FontWeight.SemiBold, title = true),
    titleLarge = type(24, 32, FontWeight.SemiBold, title = true),
    titleMedium = type(16, 24, FontWeight.SemiBold, title = true),
    titleSmall = type(16, 24, FontWeight.Medium, title = true),
    bodyLarge = type(16, 24),
    bodyMedium = type(16, 20),
    bodySmall = type(12, 16),
    labelLarge = type(16, 24, FontWeight.Medium),
    labelMedium = type(12, 16, FontWeight.Medium),
    labelSmall = type(12, 16, FontWeight.Medium)
)

/**
 * Every Material shape slot collapses to two tokens, so Material components round their corners
 * like KalaCard.
 */
private val KalaShapes = Shapes(
    extraSmall = Kala.smallShape,
    small = Kala.smallShape,
    medium = Kala.cardShape,
    large = Kala.cardShape,
    extraLarge = Kala.cardShape
)

/**
 * Registers the same variable resource four times, each pinned to the wght axis value that matches
 * its FontWeight. A Medium request therefore renders at axis 500 rather than a synthesized weight.
 */
private fun localFamily(res: Int) = FontFamily(
    Font(res, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(res, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(res, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(res, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700)))
)

/**
 * Turns integer sp values into a TextStyle; letter spacing is fixed at zero for every role.
 */
private fun type(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
    title: Boolean = false
) = TextStyle(
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    fontFamily = if (title) KalaTitleFont else KalaBodyFont,
    letterSpacing = 0.sp
)

/**
 * Scales the display, headline and titleLarge roles by the width scale and fixes bodyLarge,
 * bodyMedium and labelLarge at 14/20 sp. All other roles keep their base values. For example, a
 * scale of 0.875 turns displayLarge 32/40 into 28/35 sp.
 */
private fun adaptiveTypography(widthDp: Int): Typography {
    val scale = KalaLayout.titleScale(widthDp)
    // Exact float comparison; only a scale of exactly 1f returns the shared base object.
    if (scale == 1f) return KalaTypography
    val base = KalaTypography
    return base.copy(
        displayLarge = base.displayLarge.shrinkTextStyle(scale),
        displayMedium = base.displayMedium.shrinkTextStyle(scale),
        displaySmall = base.displaySmall.shrinkTextStyle(scale),
        headlineLarge = base.headlineLarge.shrinkTextStyle(scale),
        headlineMedium = base.headlineMedium.shrinkTextStyle(scale),
        headlineSmall = base.headlineSmall.shrinkTextStyle(scale),
        titleLarge = base.titleLarge.shrinkTextStyle(scale),
        bodyLarge = base.bodyLarge.copy(fontSize = 14.sp, lineHeight = 20.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = base.labelLarge.copy(fontSize = 14.sp, lineHeight = 20.sp)
    )
}

/**
 * Size and line height are multiplied together, which keeps their ratio; at 0.75, 24/32 becomes
 * 18/24.
 */
private fun TextStyle.shrinkTextStyle(scale: Float): TextStyle =
    copy(
        fontSize = fontSize * scale,
        lineHeight = lineHeight * scale
    )

@Composable
fun KalaTheme(content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    SideEffect { KalaPalette.systemDark = systemDark }
    val dark = KalaPalette.dark
    // Both branches pass the same Kala tokens; they differ only in which Material builder fills
    // the roles left unspecified.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = Kala.gold,
            onPrimary = Kala.navy,
            primaryContainer = Kala.card,
            onPrimaryContainer = Kala.ink,
            secondary = Kala.gold,
            onSecondary = Kala.navy,
            secondaryContainer = Kala.card,
            onSecondaryContainer = Kala.ink,
            tertiary = Kala.gold,
            onTertiary = Kala.navy,
            background = Kala.bg,
            onBackground = Kala.ink,
            surface = Kala.card,
            onSurface = Kala.ink,
            surfaceVariant = Kala.card,
            onSurfaceVariant = Kala.textDim,
            surfaceTint = Kala.card,
            error = Kala.red,
            onError = Kala.bg,
            errorContainer = Kala.card,
            onErrorContainer = Kala.red,
            outline = Kala.textDim,
            outlineVariant = Kala.cardBorder
        )
    } else {
        lightColorScheme(
            primary = Kala.gold,
            onPrimary = Kala.navy,
            primaryContainer = Kala.card,
            onPrimaryContainer = Kala.ink,
            secondary = Kala.gold,
            onSecondary = Kala.navy,
            secondaryContainer = Kala.card,
            onSecondaryContainer = Kala.ink,
            tertiary = Kala.gold,
            onTertiary = Kala.navy,
            background = Kala.bg,
            onBackground = Kala.ink,
            surface = Kala.card,
            onSurface = Kala.ink,
            surfaceVariant = Kala.card,
            onSurfaceVariant = Kala.textDim,
            surfaceTint = Kala.card,
            error = Kala.red,
            onError = Kala.bg,
            errorContainer = Kala.card,
            onErrorContainer = Kala.red,
            outline = Kala.textDim,
            outlineVariant = Kala.cardBorder
        )
    }
    val view = LocalView.current
    // Runs after each applied composition; if the view's context is not an Activity, the bars are
    // left untouched.
    SideEffect {
        (view.context as? Activity)?.window?.let {
            it.statusBarColor = Kala.bg.toArgb()
            it.navigationBarColor = Kala.card.toArgb()
            val ctl = WindowCompat.getInsetsController(it, view)
            // Light-appearance bars draw dark icons, so they are requested only when the theme is
            // not dark.
            ctl.isAppearanceLightStatusBars = !dark
            ctl.isAppearanceLightNavigationBars = !dark
        }
    }
    val widthDp = LocalConfiguration.current.screenWidthDp
    // Keyed on width so the typography is rebuilt only when screenWidthDp changes, for example on
    // rotation.
    val typography = remember(widthDp) { adaptiveTypography(widthDp) }
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = KalaShapes,
        typography = typography,
        content = content
    )
}

/**
 * A flat surface with zero tonal and shadow elevation, so the 1 dp border alone separates it from
 * the background; the border is gold when highlight is true. Content is stacked in a Column with
 * 16 dp padding.
 */
@Composable
fun KalaCard(
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = Kala.cardShape,
        color = Kala.card,
        contentColor = Kala.ink,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, if (highlight) Kala.gold else Kala.cardBorder)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

// Maps each letter of a two-letter country code to its regional indicator symbol.
fun flagEmoji(cc: String?): String {
    // A null code, or any length other than two, yields the globe.
    if (cc == null || cc.length != 2) return "🌐"
    // Each letter is offset from 'A' into the block starting at 0x1F1E6. For example, "fr" becomes
    // U+1F1EB U+1F1F7. toChars is needed because these code points lie outside the BMP and take
    // surrogate pairs.
    return cc.uppercase().map { String(Character.toChars(0x1F1E6 - 'A'.code + it.code)) }.joinToString("")
}

/**
 * The threshold and divisor are both 2^30, so GB and MB are binary units; 1_610_612_736 gives
 * "1.50 GB" and 5_242_880 gives "5.00 MB". The decimal separator follows the default locale.
 */
fun fmtBytes(b: Long): String =
    if (b >= 1_073_741_824) String.format(Locale.getDefault(), "%.2f GB", b / 1.073741824e9)
    else String.format(Locale.getDefault(), "%.2f MB", b / 1_048_576.0)

fun fmtDuration(ms: Long): String {
    // Milliseconds are truncated to whole seconds and negative values clamp to zero. Hours never
    // wrap, so 90_000_000 ms prints 25:00:00.
    val s = (ms / 1000).coerceAtLeast(0)
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
}

fun isoToMs(iso: String?): Long? = if (iso.isNullOrBlank()) null else
    runCatching {
        // The pattern has no milliseconds field, so any ".digits" run is removed first; XXX
        // accepts Z or a ±HH:MM offset. Any parse failure becomes null.
        val p = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .parse(iso.replace(Regex("\\.\\d+"), ""))!!
        p.time
    }.getOrNull()

fun fmtCountdown(ms: Long): String {
    // Negative remaining time clamps to zero, so an expired countdown reads 00:00:00.
    val s = (ms / 1000).coerceAtLeast(0)
    val d = s / 86400
    val body = String.format(Locale.getDefault(), "%02d:%02d:%02d", (s / 3600) % 24, (s / 60) % 60, s % 60)
    // Whole days are split off and hours wrap at 24: 90_061_000 ms gives d = 1 and prints "1 j
    // 01:01:01".
    return if (d > 0) "$d j $body" else body
}

fun fmtDate(iso: String?): String = if (iso.isNullOrBlank()) "Sans expiration" else
    runCatching {
        val p = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .parse(iso.replace(Regex("\\.\\d+"), ""))!!
        // A blank input gives the fixed label. A parsed date prints as day, French abbreviated
        // month and year, and any failure returns the input unchanged.
        SimpleDateFormat("dd MMM yyyy", Locale.FRANCE).format(p)
    }.getOrDefault(iso)
