/*
 * The Settings tab: a list of the appearance, reader, privacy, storage and about sections under a
 * top bar titled with nav_settings. The sections only flip the show…Dialog flags; the language,
 * theme and scroll-mode dialogs below the list read those flags and save the choice through
 * TorroBexApp.userPreferences, whose settings flow then redraws the sections.
 */
package com.torrobex.reader.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.prefs.AppLanguage
import com.torrobex.reader.data.prefs.AppThemeMode
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.data.prefs.UserSettings
import com.torrobex.reader.security.BiometricHelper
import com.torrobex.reader.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is for TopAppBar. onNavigateToPinSetup is handed only to the privacy section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateToPinSetup: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as TorroBexApp
    val scope = rememberCoroutineScope()
    // Settings start as default UserSettings until the flow's first value arrives, so rows and
    // dialog marks can briefly show defaults instead of the stored choices.
    val settings = app.userPreferences.settingsFlow.collectAsState(initial = UserSettings())
    // These dialog flags belong to this screen: the sections set them true and
    // SettingsChoiceDialog sets them false. remember keeps them only across recomposition, so an
    // open dialog is closed when the activity is recreated.
    val showLanguageDialog = remember { mutableStateOf(false) }
    val showThemeDialog = remember { mutableStateOf(false) }
    val showScrollDialog = remember { mutableStateOf(false) }
    // This is computed once while the screen stays in composition, and only the privacy section
    // uses the result.
    val biometricSupported = remember { BiometricHelper.isAvailable(context) }
    // versionName can be null, which is why the About row falls back to orEmpty.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_settings), fontWeight = FontWeight.Bold) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // AppearanceSection gets no preference store or scope, only the two flags it opens.
            // Language and theme changes are saved through the dialogs below.
            item { AppearanceSection(settings, showLanguageDialog, showThemeDialog)(this) }
            // The reader section gets scope and app so it can write preferences itself, plus the
            // scroll-mode flag for the dialog below.
            item { with(SettingsReaderSectionContent(scope, app, settings, showScrollDialog)) { Content() } }
            item {
                with(
                    SettingsPrivacySectionContent(
                        onNavigateToPinSetup, scope, app, context, biometricSupported, settings
                    )
                ) { Content() }
            }
            item {
                SectionCard(stringResource(R.string.settings_storage)) {
                    SettingsClickRow(
                        icon = Icons.Rounded.DeleteSweep,
                        title = stringResource(R.string.settings_clear_cache),
                        onClick = {
                            scope.launch {
                                // Empties the folder and keeps it, since the viewers write into it.
                                withContext(Dispatchers.IO) {
                                    // listFiles gives null for a missing or unreadable folder, and
                                    // then nothing is deleted, though the toast below still
                                    // appears. Each child goes with all its contents.
                                    FileUtils.getViewerCacheDir(context).listFiles()?.forEach { it.deleteRecursively() }
                                }
                                // This runs only after the IO block has finished, back on the
                                // composition's scope.
                                Toast.makeText(context, R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show()
                            }
                        },
                    )
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    SettingsClickRow(
                        icon = Icons.Rounded.CreateNewFolder,
                        title = stringResource(R.string.create_sample_pack),
                        onClick = { scope.launch { generateSamplePackAndToast(context) } },
                    )
                }
            }
            item {
                SectionCard(stringResource(R.string.settings_about)) {
                    Text(
                        text = stringResource(R.string.settings_version_fmt, versionName.orEmpty()),
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
    }

    // The three dialogs sit outside the Scaffold and draw only while their flag is true. onSelect
    // only launches the write, and the saved value returns through settings to move the radio
    // mark.
    SettingsChoiceDialog(
        show = showLanguageDialog,
        title = stringResource(R.string.settings_language),
        options = listOf(
            AppLanguage.SYSTEM to R.string.lang_system,
            AppLanguage.ARABIC to R.string.lang_arabic,
            AppLanguage.ENGLISH to R.string.lang_english,
        ),
        selected = settings.value.language,
        onSelect = { scope.launch { app.userPreferences.setLanguage(it) } },
    )
    SettingsChoiceDialog(
        show = showThemeDialog,
        title = stringResource(R.string.settings_theme),
        options = listOf(
            AppThemeMode.SYSTEM to R.string.theme_system,
            AppThemeMode.LIGHT to R.string.theme_light,
            AppThemeMode.DARK to R.string.theme_dark,
        ),
        selected = settings.value.themeMode,
        onSelect = { scope.launch { app.userPreferences.setThemeMode(it) } },
    )
    SettingsChoiceDialog(
        show = showScrollDialog,
        title = stringResource(R.string.settings_default_scroll),
        options = listOf(
            PdfScrollMode.VERTICAL to R.string.pdf_scroll_vertical,
            PdfScrollMode.HORIZONTAL to R.string.pdf_scroll_horizontal,
        ),
        selected = settings.value.defaultScrollMode,
        onSelect = { scope.launch { app.userPreferences.setDefaultScrollMode(it) } },
    )
}

/**
 * A single-choice dialog shown while [show] is true. Picking an option saves it through
 * [onSelect] and closes the dialog; Cancel or a tap outside closes it without a change.
 */
@Composable
private fun <T> SettingsChoiceDialog(
    show: MutableState<Boolean>,
    title: String,
    options: List<Pair<T, Int>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // Closing works by this early return, which drops the AlertDialog from composition. No
    // visibility argument exists.
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(title) },
        text = {
            Column {
                // Each option pairs a value with the string resource id of its label. An option is
                // marked when it equals selected by ==, so with an enum exactly one row is marked.
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = value == selected) {
                                // The dialog closes at once, without waiting for the write; the
                                // new selection only shows the next time it opens.
                                onSelect(value)
                                show.value = false
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the row's selectable takes the tap and the button is
                        // not a second touch target.
                        RadioButton(selected = value == selected, onClick = null)
                        Text(stringResource(label), modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) }
        },
    )
}
