/*
 * Renders the reading-related settings rows. The default scroll direction row only opens a dialog
 * through a flag. The two switches, for default night reading and for keeping the screen on, write
 * straight to app.userPreferences. Every row reads its current value from the settings State, so
 * the UI reflects a write only once that state updates. Writes are launched in the caller-supplied
 * coroutine scope, so they run asynchronously and are cancelled along with that scope.
 */
package com.torrobex.reader.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.ScreenLockPortrait
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.data.prefs.UserSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReadingSettings(
    private val scope: CoroutineScope,
    private val app: TorroBexApp,
    private val settings: State<UserSettings>,
    private val showScrollDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val scrollTitle = stringResource(R.string.settings_default_scroll)
        // Any mode other than VERTICAL, not just HORIZONTAL, gets the horizontal label.
        val scrollValue = stringResource(
            if (settings.value.defaultScrollMode == PdfScrollMode.VERTICAL)
                R.string.pdf_scroll_vertical else R.string.pdf_scroll_horizontal
        )
        SettingsClickRow(
            icon = Icons.Rounded.SwapVert,
            title = scrollTitle,
            currentValue = scrollValue,
            onClick = { showScrollDialog.value = true },
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val nightTitle = stringResource(R.string.settings_default_night)
        val defaultNightReading = settings.value.defaultNightReading
        // remember keyed on scope and app keeps the same lambda across recompositions and rebuilds
        // it only if either key changes, so the switch row receives a stable callback.
        val onDefaultNightChange: (Boolean) -> Unit = remember(scope, app) {
            { value: Boolean ->
                scope.launch { app.userPreferences.setDefaultNightReading(value) }
            }
        }
        // checked comes from settings rather than from local state, so a tap moves the switch only
        // once settings itself reports the new value.
        SettingsSwitchRow(
            icon = Icons.Rounded.DarkMode,
            title = nightTitle,
            checked = defaultNightReading,
            onCheckedChange = onDefaultNightChange,
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val keepScreenTitle = stringResource(R.string.settings_keep_screen_on)
        val keepScreenOn = settings.value.keepScreenOn
        // This callback is built the same way as the night-reading one, and each toggle launches
        // its own coroutine for the write.
        val onKeepScreenOnChange: (Boolean) -> Unit = remember(scope, app) {
            { value: Boolean ->
                scope.launch { app.userPreferences.setKeepScreenOn(value) }
            }
        }
        SettingsSwitchRow(
            icon = Icons.Rounded.ScreenLockPortrait,
            title = keepScreenTitle,
            checked = keepScreenOn,
            onCheckedChange = onKeepScreenOnChange,
        )
    }
}
