package com.torrobex.reader.ui.settings

import com.torrobex.reader.TorroBexApp

/** Persists the biometric toggle preference. */
suspend fun setBiometricToggle(app: TorroBexApp, enabled: Boolean) {
    // Only saves the flag; the switch reads it back from settings.
    app.userPreferences.setBiometricEnabled(enabled)
}
