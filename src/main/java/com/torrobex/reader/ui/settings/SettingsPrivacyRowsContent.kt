/*
 * Renders the privacy rows of the settings screen: an app-lock switch, then, only while app lock
 * is on, a change-PIN row and, on supported devices, a biometric switch. Every switch takes its
 * checked value from settings.value, so it shows the stored preference rather than the tap itself.
 * Turning app lock on only hands control to onOpenPinSetup. Turning it off and toggling biometrics
 * launch suspend preference writes on the caller's scope.
 */
package com.torrobex.reader.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.UserSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsPrivacyRowsContent(
    onOpenPinSetup: () -> Unit,
    scope: CoroutineScope,
    app: TorroBexApp,
    context: Context,
    biometricSupported: Boolean,
    settings: State<UserSettings>,
) {
    SettingsSwitchRow(
        icon = Icons.Rounded.Lock,
        title = stringResource(R.string.settings_app_lock),
        subtitle = stringResource(R.string.settings_app_lock_desc),
        checked = settings.value.appLockEnabled,
        onCheckedChange = { enabled ->
            if (enabled) {
                // Nothing is saved here, so the switch stays off until the stored appLockEnabled
                // becomes true.
                onOpenPinSetup()
            } else {
                // disablePinLockAndToast suspends, so it runs in a coroutine on the caller's
                // scope; its toast appears only after the preference write returns.
                scope.launch {
                    disablePinLockAndToast(app, context)
                }
            }
        },
    )

    // The divider, change-PIN row and biometric row appear only while appLockEnabled is true.
    if (settings.value.appLockEnabled) {
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        // Reuses onOpenPinSetup, the same callback that enabling the lock uses.
        SettingsClickRow(
            icon = Icons.Rounded.Password,
            title = stringResource(R.string.settings_change_pin),
            onClick = onOpenPinSetup,
        )

        // The biometric row needs both app lock on and the caller's biometricSupported flag.
        if (biometricSupported) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            SettingsSwitchRow(
                icon = Icons.Rounded.Fingerprint,
                title = stringResource(R.string.settings_biometric),
                subtitle = stringResource(R.string.settings_biometric_desc),
                checked = settings.value.biometricEnabled,
                onCheckedChange = { checked ->
                    scope.launch {
                        // The new value is written asynchronously; the switch updates when
                        // settings publishes it.
                        setBiometricToggle(app, checked)
                    }
                },
            )
        }
    }
}
