/*
 * Picks one of two fixed colour schemes from the stored theme mode and wraps the content in
 * MaterialTheme with it. Only primary, secondary and tertiary are set, so every other colour role
 * keeps Material 3's light or dark default.
 */
package com.torrobex.reader.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.torrobex.reader.data.prefs.AppThemeMode

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E6F5C),
    secondary = Color(0xFF4A635B),
    tertiary = Color(0xFF3F6375)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF86D6BE),
    secondary = Color(0xFFB1CCC2),
    tertiary = Color(0xFFA7CCE0)
)

/** Material 3 theme of the app; [AppThemeMode.SYSTEM] follows the device's dark setting. */
@Composable
fun TorroBexTheme(mode: AppThemeMode, content: @Composable () -> Unit) {
    // SYSTEM reads the device's dark setting during composition, so a change to that setting takes
    // effect when this recomposes.
    val dark = when (mode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
