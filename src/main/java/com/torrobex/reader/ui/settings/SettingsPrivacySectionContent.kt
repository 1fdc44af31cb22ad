/*
 * Shows the privacy rows inside a SectionCard titled with the privacy string, as one lazy list
 * item. The constructor captures the callbacks, scope, app, context, support flag and settings
 * state. Content() passes them unchanged to SettingsPrivacyRowsContent.
 */
package com.torrobex.reader.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.UserSettings
import kotlinx.coroutines.CoroutineScope

class SettingsPrivacySectionContent(
    private val onOpenPinSetup: () -> Unit,
    private val scope: CoroutineScope,
    private val app: TorroBexApp,
    private val context: Context,
    private val biometricSupported: Boolean,
    private val settings: State<UserSettings>,
) {
    /**
     * An extension on LazyItemScope, so it can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(stringResource(R.string.settings_privacy)) {
            SettingsPrivacyRowsContent(
                onOpenPinSetup = onOpenPinSetup,
                scope = scope,
                app = app,
                context = context,
                biometricSupported = biometricSupported,
                settings = settings,
            )
        }
    }
}
