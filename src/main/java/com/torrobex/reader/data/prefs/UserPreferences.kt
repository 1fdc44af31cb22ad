package com.torrobex.reader.data.prefs

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.torrobex.reader.security.PinHasher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * The user's settings, kept in a preferences DataStore file. A DataStore file allows one active
 * store per process, so TorroBexApp holds the only instance.
 */
class UserPreferences(context: Context) {

    private val dataStore = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile("user_settings")
    }

    /**
     * A key that was never written reads as the [UserSettings] default. Every emission also hands
     * the stored language to AppCompat, so a choice takes effect once it is saved and again each
     * time the app starts (AppCompat keeps it across restarts by itself only from Android 13 on).
     * An empty tag gives the empty locale list, which follows the system.
     */
    val settingsFlow: Flow<UserSettings> = dataStore.data.map { p ->
        val defaults = UserSettings()
        UserSettings(
            themeMode = p[THEME_MODE]?.let(AppThemeMode::valueOf) ?: defaults.themeMode,
            language = p[LANGUAGE]?.let(AppLanguage::valueOf) ?: defaults.language,
            defaultScrollMode = p[SCROLL_MODE]?.let(PdfScrollMode::valueOf) ?: defaults.defaultScrollMode,
            defaultNightReading = p[NIGHT_READING] ?: defaults.defaultNightReading,
            keepScreenOn = p[KEEP_SCREEN_ON] ?: defaults.keepScreenOn,
            appLockEnabled = p[APP_LOCK] ?: defaults.appLockEnabled,
            biometricEnabled = p[BIOMETRIC] ?: defaults.biometricEnabled,
            pinHash = p[PIN_HASH] ?: defaults.pinHash,
            pinSalt = p[PIN_SALT] ?: defaults.pinSalt,
        )
    }.onEach { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(it.language.tag)) }

    suspend fun setThemeMode(mode: AppThemeMode) = put(THEME_MODE, mode.name)

    suspend fun setLanguage(language: AppLanguage) = put(LANGUAGE, language.name)

    suspend fun setDefaultScrollMode(mode: PdfScrollMode) = put(SCROLL_MODE, mode.name)

    suspend fun setDefaultNightReading(enabled: Boolean) = put(NIGHT_READING, enabled)

    suspend fun setKeepScreenOn(enabled: Boolean) = put(KEEP_SCREEN_ON, enabled)

    suspend fun setBiometricEnabled(enabled: Boolean) = put(BIOMETRIC, enabled)

    /** Keeps only a salted hash of [pin], with a fresh salt each time, and turns the lock on. */
    suspend fun setPinLock(pin: String) {
        val salt = PinHasher.newSalt()
        dataStore.edit {
            it[PIN_HASH] = PinHasher.hash(pin, salt)
            it[PIN_SALT] = salt
            it[APP_LOCK] = true
        }
    }

    /** Turns the lock off and forgets the PIN. */
    suspend fun disablePinLock() {
        dataStore.edit {
            it[APP_LOCK] = false
            it.remove(PIN_HASH)
            it.remove(PIN_SALT)
        }
    }

    private suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    private companion object {
        // Enums are stored by name.
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val LANGUAGE = stringPreferencesKey("language")
        val SCROLL_MODE = stringPreferencesKey("default_scroll_mode")
        val NIGHT_READING = booleanPreferencesKey("default_night_reading")
        val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val APP_LOCK = booleanPreferencesKey("app_lock_enabled")
        val BIOMETRIC = booleanPreferencesKey("biometric_enabled")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val PIN_SALT = stringPreferencesKey("pin_salt")
    }
}
