package com.torrobex.reader.lock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The PIN lock through MainActivity: setup in Settings, unlock, disable and the auto-lock grace. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppLockTest {

    // A queueing test dispatcher brings coroutines of the screens back to the main thread after
    // DataStore's IO, as the app's main dispatcher does; the toasts after saving need that.
    @get:Rule
    val composeRule = createEmptyComposeRule(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<TorroBexApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Robolectric's Environment has no external volume until one is added; Home needs one.
    @Before
    fun launch() {
        ShadowEnvironment.addExternalDir("sdcard")
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    private fun text(res: Int) = app.getString(res)

    private fun shown(res: Int) =
        composeRule.onAllNodesWithText(text(res)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(res: Int) = composeRule.waitUntil(10_000) { shown(res) }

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
        // The privacy section sits below the first screenful of the settings list.
        composeRule.waitUntil(10_000) { composeRule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.settings_app_lock)))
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
        composeRule.waitUntil(10_000) { settings().appLockEnabled }
        assertTrue(settings().pinHash.isNotBlank())

        scenario.recreate()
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
    }

    @Test
    fun disablingRemovesTheLock() {
        seedPin()
        enterPin("1234")
        tapAppLockInSettings()
        composeRule.waitUntil(10_000) { !settings().appLockEnabled }
        assertEquals("", settings().pinHash)

        scenario.recreate()
        assertHomeShown()
    }

    /** Unlocks, stays in the background for [awayMs] of SystemClock and comes back. */
    private fun returnAfter(awayMs: Long) {
        seedPin()
        enterPin("1234")
        assertHomeShown()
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
