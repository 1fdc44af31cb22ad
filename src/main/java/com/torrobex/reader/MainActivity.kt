package com.torrobex.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torrobex.reader.data.prefs.UserSettings
import com.torrobex.reader.ui.lock.AppLockScreen
import com.torrobex.reader.ui.lock.PinScreenMode
import com.torrobex.reader.ui.navigation.TorroBexNavHost
import com.torrobex.reader.ui.theme.TorroBexTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : AppCompatActivity() {

    val incomingUriFlow = MutableStateFlow<String?>(null)
    /**
     * Whether the PIN has been entered. It lives in a ViewModel, so it outlasts a rotation but
     * starts out false every time the activity is brand new (including after process death).
     */
    val unlockedSessionFlow by lazy { ViewModelProvider(this)[UnlockSession::class.java].unlocked }

    class UnlockSession : ViewModel() { val unlocked = MutableStateFlow(false) }

    /**
     * Tracks how long the app has been backgrounded so a brief task-switch
     * doesn't force the user to re-enter their PIN. After this window, the
     * unlock session is invalidated the next time the user comes back.
     */
    private var backgroundedAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already sees the URI. A recreated
        // activity takes back the URI still waiting instead, as its intent was handled already.
        if (savedInstanceState == null) handleIncomingIntent(intent)
        else incomingUriFlow.value = savedInstanceState.getString(KEY_INCOMING_URI)

        val app = application as TorroBexApp
        setContent {
            val settings by app.userPreferences.settingsFlow.collectAsState(initial = null)
            val incomingUri by incomingUriFlow.collectAsState()
            val unlocked by unlockedSessionFlow.collectAsState()

            // The defaults only pick the theme while the settings are still null.
            val resolved: UserSettings = settings ?: UserSettings()

            TorroBexTheme(mode = resolved.themeMode) {
                // Nothing is shown until the stored settings have been loaded.
                if (settings != null) {
                    // A blank hash means no PIN is set, so the lock is skipped even when it is
                    // enabled.
                    val needsLock = resolved.appLockEnabled &&
                        resolved.pinHash.isNotBlank() &&
                        !unlocked

                    if (needsLock) {
                        AppLockScreen(
                            mode = PinScreenMode.UNLOCK,
                            expectedHash = resolved.pinHash,
                            salt = resolved.pinSalt,
                            onUnlocked = { unlockedSessionFlow.value = true },
                            enableBiometrics = resolved.biometricEnabled
                        )
                    } else {
                        TorroBexNavHost(
                            incomingUri = incomingUri,
                            onIncomingUriHandled = { incomingUriFlow.value = null }
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the newest intent rather than the one that launched the
        // activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_INCOMING_URI, incomingUriFlow.value)
    }

    override fun onStart() {
        super.onStart()
        if (backgroundedAtMs > 0L) {
            val elapsed = SystemClock.elapsedRealtime() - backgroundedAtMs
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
            // Example: stopped at 100_000 and started at 125_000 gives 25_000, so the session
            // stays unlocked; started at 131_000 gives 31_000, so it locks.
            if (elapsed >= AUTO_LOCK_GRACE_MS) {
                // Long absence — invalidate the session so the user re-enters the PIN.
                unlockedSessionFlow.value = false
            }
        }
        // Cleared so a later start without a stop never measures against an old timestamp.
        backgroundedAtMs = 0L
    }

    override fun onStop() {
        super.onStop()
        // A stop caused by rotation or another configuration change does not count as leaving the
        // app.
        if (!isChangingConfigurations) {
            backgroundedAtMs = SystemClock.elapsedRealtime()
        }
    }

    private fun handleIncomingIntent(intent: Intent?) {
        intent ?: return
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND ->
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
            else -> null
        }
        // A null result never clears a URI still waiting to be handled.
        if (uri != null) incomingUriFlow.value = uri.toString()
    }

    companion object {
        /**
         * Background grace period: less than this, no re-lock.
         */
        private const val AUTO_LOCK_GRACE_MS = 30_000L
        private const val KEY_INCOMING_URI = "incoming_uri"
    }
}
