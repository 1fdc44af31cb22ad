/*
 * Shows the reader settings inside a SectionCard titled with the reader string, as a lazy list
 * item. The captured scope, app, settings and showScrollDialog state are forwarded to
 * ReadingSettings.
 */
package com.torrobex.reader.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.UserSettings
import kotlinx.coroutines.CoroutineScope

class SettingsReaderSectionContent(
    private val scope: CoroutineScope,
    private val app: TorroBexApp,
    private val settings: State<UserSettings>,
    private val showScrollDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(stringResource(R.string.settings_reader)) {
            // ReadingSettings(...) builds an object that the trailing () then invokes, so its rows
            // render inside the card.
            ReadingSettings(
                scope = scope,
                app = app,
                settings = settings,
                showScrollDialog = showScrollDialog,
            )()
        }
    }
}
