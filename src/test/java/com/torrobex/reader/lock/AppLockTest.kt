package com.torrobex.reader.lock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrobex.reader.MainActivity
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The PIN lock through MainActivity: setup in Settings, unlock, disable and the auto-lock grace. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class AppLockTest {

    // Robolectric's Environment has no external volume until one is added; Home needs one.
    @get:Rule(order = 0)
    val externalVolume = object : ExternalResource() {
        override fun before() = ShadowEnvironment.addExternalDir("sdcard").let { }
    }

    // Coroutines of the screens resume on the main thread, as on a device, so the toasts after
    // saving can show.
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app get() = composeRule.activity.application as TorroBexApp

    private fun text(res: Int) = composeRule.activity.getString(res)

    private fun shown(res: Int) =
        composeRule.onAllNodesWithText(text(res)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(res: Int) = composeRule.waitUntil(30_000) { shown(res) }

    private fun settings() = runBlocking { app.userPreferences.settingsFlow.first() }

    private fun enterPin(pin: String) {
        pin.forEach { composeRule.onNodeWithText(it.toString()).performClick() }
        composeRule.waitForIdle()
    }

    /** Stores [pin] as the app lock; the open activity then shows the lock screen. */
    private fun seedPin(pin: String = "1234") {
        runBlocking { app.userPreferences.setPinLock(pin) }
        waitShown(R.string.lock_title)
    }

    /** Opens the Settings tab and taps its app-lock row. */
    private fun tapAppLockInSettings() {
        waitShown(R.string.nav_settings)
        composeRule.onNodeWithText(text(R.string.nav_settings)).performClick()
        waitShown(R.string.settings_app_lock)
        composeRule.onNodeWithText(text(R.string.settings_app_lock)).performClick()
    }

    private fun openPinSetup() {
        tapAppLockInSettings()
        waitShown(R.string.lock_set_pin_title)
    }

    private fun assertHomeShown() {
        waitShown(R.string.nav_home)
        assertFalse(shown(R.string.lock_title))
        composeRule.onNodeWithText(text(R.string.nav_home)).assertIsSelected()
    }

    @Test
    fun pinSetInSettingsLocksTheRelaunchedApp() {
        openPinSetup()
        enterPin("2580")
        waitShown(R.string.lock_confirm_pin_title)
        enterPin("2580")
        composeRule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text(R.string.lock_pin_saved) }
        assertTrue(settings().appLockEnabled && settings().pinHash.isNotBlank())
        // This session was never unlocked, so the lock already stands before the app.
        waitShown(R.string.lock_title)

        composeRule.activityRule.scenario.recreate()
        waitShown(R.string.lock_title)
        enterPin("2580")
        assertHomeShown()
    }

    @Test
    fun mismatchedConfirmationStartsOverAndSavesNothing() {
        openPinSetup()
        enterPin("1234")
        waitShown(R.string.lock_confirm_pin_title)
        enterPin("4321")
        waitShown(R.string.lock_pin_mismatch)
        assertTrue(shown(R.string.lock_set_pin_title))
        assertFalse(settings().appLockEnabled)
        assertEquals("", settings().pinHash)
    }

    @Test
    fun wrongPinShowsErrorAndRightPinShowsHome() {
        seedPin()
        enterPin("1111")
        waitShown(R.string.lock_wrong_pin)
        assertTrue(shown(R.string.lock_title))

        enterPin("1234")
        assertHomeShown()
        // A rotation recreates the activity; the unlocked session goes on.
        composeRule.activityRule.scenario.recreate()
        assertHomeShown()
    }

    @Test
    fun disablingRemovesTheLock() {
        seedPin()
        enterPin("1234")
        tapAppLockInSettings()
        composeRule.waitUntil(30_000) { !settings().appLockEnabled }
        assertEquals("", settings().pinHash)

        // The relaunched app comes back to its Settings tab, with no lock screen before it.
        composeRule.activityRule.scenario.recreate()
        waitShown(R.string.settings_app_lock)
        assertFalse(shown(R.string.lock_title))
    }

    /** Unlocks, stays in the background for [awayMs] of SystemClock and comes back. */
    private fun returnAfter(awayMs: Long) {
        seedPin()
        enterPin("1234")
        assertHomeShown()
        val scenario = composeRule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMillis(awayMs))
        scenario.moveToState(Lifecycle.State.RESUMED)
        composeRule.waitForIdle()
    }

    @Test
    fun returningAfter31SecondsLocksAgain() {
        returnAfter(31_000)
        waitShown(R.string.lock_title)
    }

    @Test
    fun returningAfter25SecondsStaysUnlocked() {
        returnAfter(25_000)
        assertHomeShown()
    }
}
