/*
 * Wraps content in MaterialTheme with one fixed dark scheme built from the C palette, so the theme
 * never follows a light system setting.
 */
package com.zentalix.eartester.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here keep their darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = C.Accent,
    onPrimary = C.TextPrimary,
    secondary = C.AccentLight,
    background = C.BgApp,
    onBackground = C.TextPrimary,
    surface = C.BgPanel,
    onSurface = C.TextPrimary,
    surfaceVariant = C.BgCard,
    onSurfaceVariant = C.TextSecondary,
    error = C.Danger,
)

@Composable
fun EarTesterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkScheme,
        content = content,
    )
}
