/*
 * Defines one fixed dark Material 3 color scheme and a composable that applies it to its content.
 */
package com.jalromex.eegdream.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * DreamTheme uses this palette whatever the system dark-mode setting; roles not set here keep
 * darkColorScheme defaults.
 */
private val DreamColors = darkColorScheme(
    primary = Color(0xFF57D6FF),
    onPrimary = Color(0xFF02151D),
    secondary = Color(0xFF8FE7C3),
    tertiary = Color(0xFFFFD166),
    background = Color(0xFF070A0F),
    onBackground = Color(0xFFF6FAFD),
    surface = Color(0xFF101820),
    onSurface = Color(0xFFF6FAFD),
    surfaceVariant = Color(0xFF15222C),
    onSurfaceVariant = Color(0xFFD8E3EC),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF9EB0BF),
    outlineVariant = Color(0xFF254252)
)

@Composable
fun DreamTheme(content: @Composable () -> Unit) {
    // Typography and shapes keep MaterialTheme defaults.
    MaterialTheme(colorScheme = DreamColors, content = content)
}
