package com.torrobex.reader.settings

import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrobex.reader.MainActivity
import com.torrobex.reader.R
import com.torrobex.reader.ShadowPdfDocument
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.prefs.AppThemeMode
import com.torrobex.reader.data.prefs.UserPreferences
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The Settings tab of the running app: stored choices, the app language, cache and sample pack. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowPdfDocument::class])
class SettingsTest {

    // Robolectric's Environment has no external volume until one is added; a device always has one.
    // Home's storage check needs it before the activity starts.
    @get:Rule(order = 0)
    val externalVolume = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("sdcard")
        }
    }

    // Coroutines of the screen resume on the test's main thread, as they resume on the main thread
    // of a device, so the toasts after their file work can show.
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app get() = composeRule.activity.application as TorroBexApp

    private fun text(res: Int) = composeRule.activity.getString(res)

    private fun shown(text: String) =
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = composeRule.waitUntil(30_000) { shown(text) }

    private fun click(res: Int) {
        waitShown(text(res))
        composeRule.onNodeWithText(text(res)).performClick()
        composeRule.waitForIdle()
    }

    private fun waitToast(res: Int) =
        composeRule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text(res) }

    @Before
    fun openSettings() {
        waitShown(text(R.string.nav_settings))
        composeRule.onNodeWithText(text(R.string.nav_settings)).performClick()
        waitShown(text(R.string.settings_appearance))
    }

    @Test
    fun themeChoiceIsReadBackByANewUserPreferences() {
        click(R.string.settings_theme)
        click(R.string.theme_dark)
        // The theme row shows the new value once the write has reached the store.
        composeRule.waitUntil(30_000) { shown(text(R.string.theme_dark)) && !shown(text(R.string.cancel)) }

        // A new UserPreferences over a copy of the stored file, as after a restart of the app.
        val copy = File(app.cacheDir, "restart")
        File(app.filesDir, "datastore").copyRecursively(File(copy, "datastore"))
        val restarted = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getFilesDir() = copy
        }
        val settings = runBlocking { UserPreferences(restarted).settingsFlow.first() }
        assertEquals(AppThemeMode.DARK, settings.themeMode)
    }

    @Test
    fun languageChoiceReachesTheAppLocalesAndComesBackAtStart() {
        click(R.string.settings_language)
        click(R.string.lang_arabic)
        composeRule.waitUntil(30_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ar" }

        // Without AppCompat's own store, the stored choice is applied again when the app starts.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        composeRule.activityRule.scenario.recreate()
        composeRule.waitUntil(30_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ar" }
    }

    @Test
    fun clearCacheEmptiesTheViewerCache() {
        val cache = FileUtils.getViewerCacheDir(app)
        File(cache, "copy.pdf").writeText("x")
        File(cache, "zip_open/entry.txt").apply { parentFile!!.mkdirs() }.writeText("x")

        click(R.string.settings_clear_cache)
        waitToast(R.string.settings_cache_cleared)
        assertTrue(cache.isDirectory)
        assertEquals(emptyList<String>(), cache.list()!!.toList())
    }

    @Test
    fun samplePackIsWrittenAndListedOnHome() {
        click(R.string.create_sample_pack)
        waitToast(R.string.sample_pack_created)
        val names = listOf("sample.pdf", "sample.txt", "sample.md", "sample.json", "sample.csv", "sample.zip")
        names.forEach { assertTrue(it, File(FileUtils.getTorroBexOutputDir(app), it).length() > 0) }

        composeRule.onNodeWithText(text(R.string.nav_home)).performClick()
        // Home keeps its last scan while another tab is open; its refresh action scans again.
        composeRule.onNodeWithContentDescription(text(R.string.home_refresh)).performClick()
        names.forEach { waitShown(it) }
    }
}
