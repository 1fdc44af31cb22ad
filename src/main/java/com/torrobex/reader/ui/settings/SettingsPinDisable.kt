package com.torrobex.reader.ui.settings

import android.content.Context
import android.widget.Toast
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R

/** Turns off PIN/app lock and shows a short confirmation toast. */
suspend fun disablePinLockAndToast(app: TorroBexApp, context: Context) {
    app.userPreferences.disablePinLock()
    // Shown only after disablePinLock returns, so if it throws no toast appears.
    Toast.makeText(context, R.string.lock_pin_disabled, Toast.LENGTH_SHORT).show()
}
