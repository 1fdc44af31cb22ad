/*
 * Renders the appearance card of the settings list, with one row for the app language and one for
 * the theme mode. Each row shows the current choice as a localized label read from the shared
 * settings state. Tapping a row only sets the matching dialog flag to true. The dialogs and the
 * actual setting change are driven by whoever owns those MutableState flags.
 */
package com.torrobex.reader.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.AppLanguage
import com.torrobex.reader.data.prefs.AppThemeMode
import com.torrobex.reader.data.prefs.UserSettings

/* ── Main settings list ─────────────────────────────────────────────────────── */

class AppearanceSection(
    private val settings: State<UserSettings>,
    private val showLanguageDialog: MutableState<Boolean>,
    private val showThemeDialog: MutableState<Boolean>,
) {
    /**
     * Reading settings.value inside this composable subscribes it to that state, so both labels
     * recompose whenever the settings change.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard(stringResource(R.string.settings_appearance)) {
            val languageTitle = stringResource(R.string.settings_language)
            // The when is used as an expression with no else branch, so every AppLanguage value
            // needs its own arm here. For example, ARABIC resolves to R.string.lang_arabic before
            // stringResource looks up the text.
            val languageValue = stringResource(
                when (settings.value.language) {
                    AppLanguage.SYSTEM -> R.string.lang_system
                    AppLanguage.ARABIC -> R.string.lang_arabic
                    AppLanguage.ENGLISH -> R.string.lang_english
                }
            )
            // Clicking leaves the language setting untouched and only raises showLanguageDialog.
            SettingsClickRow(
                icon = Icons.Rounded.Language,
                title = languageTitle,
                currentValue = languageValue,
                onClick = { showLanguageDialog.value = true },
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            val themeTitle = stringResource(R.string.settings_theme)
            // This follows the same mapping rule as the language row, so adding an AppThemeMode
            // value requires a new arm here.
            val themeValue = stringResource(
                when (settings.value.themeMode) {
                    AppThemeMode.SYSTEM -> R.string.theme_system
                    AppThemeMode.LIGHT -> R.string.theme_light
                    AppThemeMode.DARK -> R.string.theme_dark
                }
            )
            SettingsClickRow(
                icon = Icons.Rounded.DarkMode,
                title = themeTitle,
                currentValue = themeValue,
                onClick = { showThemeDialog.value = true },
            )
        }
    }
}
