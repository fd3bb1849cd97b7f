/*
 * Wraps composable content in a Material 3 theme that uses one fixed dark color scheme, so every
 * descendant reading MaterialTheme.colorScheme gets these colors.
 */
package com.bravetra.board.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here, such as tertiary, keep darkColorScheme's default dark values.
 */
private val BoardColors = darkColorScheme(
    primary = Color(0xFF2DD4BF),
    onPrimary = Color(0xFF042F2E),
    secondary = Color(0xFFF4B942),
    background = Color(0xFF0E3A42),
    onBackground = Color.White,
    surface = Color(0xFF14535C),
    onSurface = Color.White,
    error = Color(0xFFF87171),
)

@Composable
fun BoardTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BoardColors, content = content)
}
