/*
 * Wraps composable content in Material 3 with one fixed dark palette, so every screen inside
 * TunerTheme reads its colors from MaterialTheme.colorScheme.
 */
package dev.galletia.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark-only color scheme; unlisted roles keep the Material 3 dark defaults.
private val TunerColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF43E0B0),
    onPrimary = Color(0xFF0B1018),
    tertiary = Color(0xFFF5B85B),
    background = Color(0xFF0B1018),
    onBackground = Color(0xFFF3F6FA),
    surface = Color(0xFF151D29),
    onSurface = Color(0xFFF3F6FA),
    onSurfaceVariant = Color(0xFF93A4B8),
    outline = Color(0xFF344253),
)

@Composable
internal fun TunerTheme(
    content: @Composable () -> Unit,
) {
    // TunerColors is passed unconditionally, so the same dark scheme applies whatever the system
    // dark-mode setting is.
    MaterialTheme(
        colorScheme = TunerColors,
        content = content,
    )
}
