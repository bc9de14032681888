/*
 * Builds the app's Material 3 theme from the Cores palette: a dark color scheme, a type scale on
 * the system sans-serif family, and a composable that applies both. NxTheme wraps content in
 * MaterialTheme and then sets the default content color. Text and icons drawn without an explicit
 * color therefore use Cores.Texto. The scheme and the typography are private values created once,
 * so every call shares the same instances.
 */
package com.ixdadex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Background and surface both use Fundo, and the container roles step up from Fundo through
 * Superficie and Superficie2 to a lighter gray, so raised elements read brighter. Roles not listed
 * keep the darkColorScheme defaults.
 */
private val esquema = darkColorScheme(
    primary = Cores.Acento,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3A070C),
    onPrimaryContainer = Color(0xFFFFB3B8),
    secondary = Cores.Prata,
    onSecondary = Color.Black,
    background = Cores.Fundo,
    onBackground = Cores.Texto,
    surface = Cores.Fundo,
    onSurface = Cores.Texto,
    surfaceVariant = Cores.Superficie2,
    onSurfaceVariant = Cores.TextoFraco,
    surfaceContainerLow = Cores.Superficie,
    surfaceContainerLowest = Cores.Fundo,
    surfaceContainer = Cores.Superficie,
    surfaceContainerHigh = Cores.Superficie2,
    surfaceContainerHighest = Color(0xFF28282E),
    outline = Cores.Borda,
    outlineVariant = Cores.Borda,
    error = Cores.Erro,
)

/** Tipografia: fonte sans-serif do sistema. */
private val base = FontFamily.SansSerif

/**
 * Roles not given here, such as displayLarge or headlineLarge, keep the Material defaults. The
 * label styles set no lineHeight, so it stays unspecified, and the negative letterSpacing tightens
 * the large titles.
 */
private val tipografia = Typography(
    // títulos grandes
    displaySmall = TextStyle(fontFamily = base, fontWeight = FontWeight.Black, fontSize = 34.sp, lineHeight = 38.sp, letterSpacing = (-1).sp),
    headlineMedium = TextStyle(fontFamily = base, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, lineHeight = 30.sp, letterSpacing = (-0.6).sp),
    headlineSmall = TextStyle(fontFamily = base, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, lineHeight = 27.sp, letterSpacing = (-0.4).sp),
    // títulos de card / diálogo
    titleLarge = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 24.sp, letterSpacing = (-0.2).sp),
    titleMedium = TextStyle(fontFamily = base, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
    titleSmall = TextStyle(fontFamily = base, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp),
    // corpo
    bodyLarge = TextStyle(fontFamily = base, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontFamily = base, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontFamily = base, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    // rótulos / labels
    labelLarge = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 14.sp, letterSpacing = 0.2.sp),
    labelMedium = TextStyle(fontFamily = base, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 0.3.sp),
    labelSmall = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 1.2.sp),
)

@Composable
fun NxTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = esquema, typography = tipografia) {
        // This sits inside MaterialTheme, so content sees both the theme and Texto as its default
        // color. A nested Surface or an explicit color still takes precedence over it.
        CompositionLocalProvider(
            LocalContentColor provides Cores.Texto,
            content = content,
        )
    }
}
