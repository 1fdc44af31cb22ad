/*
 * Immutable settings snapshot whose defaults are system theme and language, vertical scrolling, no
 * night reading, screen kept on, and app lock off.
 */
package com.torrobex.reader.data.prefs

data class UserSettings(
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val defaultScrollMode: PdfScrollMode = PdfScrollMode.VERTICAL,
    val defaultNightReading: Boolean = false,
    val keepScreenOn: Boolean = true,
    val appLockEnabled: Boolean = false,
    val biometricEnabled: Boolean = false,
    val pinHash: String = "",
    val pinSalt: String = ""
)
