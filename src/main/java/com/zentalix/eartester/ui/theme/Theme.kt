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
    primary = C.accent,
    onPrimary = C.textPrimary,
    secondary = C.accentLight,
    background = C.bgApp,
    onBackground = C.textPrimary,
    surface = C.bgPanel,
    onSurface = C.textPrimary,
    surfaceVariant = C.bgCard,
    onSurfaceVariant = C.textSecondary,
    error = C.danger,
)

@Composable
fun EarTesterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkScheme,
        content = content,
    )
}
