/*
 * Launches MainActivity under Robolectric and checks the app shell from the outside. It covers the
 * four bottom tabs, switching to one of them, and an ACTION_VIEW intent opening a viewer that
 * shows the document's text. The view intent is tried with both a file: URI and a content: URI
 * served by the shadow ContentResolver. Each test waits for visible text instead of asserting at
 * once, since screens fill in after launch.
 */
package com.torrobex.reader

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches, so each test
     * can start MainActivity with its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<TorroBexApp>()

    // Robolectric's Environment has no external volume until one is added; a device always has one.
    @Before
    fun addExternalVolume() {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Polls for up to 15 seconds until at least one node shows this text; the test fails on
     * timeout.
     */
    private fun waitForText(value: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsHomeWithFourTabsAndATabOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Each of the four tab labels must appear before Tools is clicked.
            listOf(R.string.nav_home, R.string.nav_browse, R.string.nav_tools, R.string.nav_settings)
                .forEach { id -> waitForText(app.getString(id)) }
            compose.onNodeWithText(app.getString(R.string.nav_tools)).performClick()
            // The merge-PDF tool's label shows that the Tools screen is now displayed.
            waitForText(app.getString(R.string.tool_merge_pdf))
        }
    }

    @Test
    fun viewIntentOpensTheFilesViewer() {
        val file = File(app.cacheDir, "note.txt").apply { writeText("hello from another app") }
        // setClass targets MainActivity directly, the same way another app's view request would be
        // delivered to it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, MainActivity::class.java)
        // Seeing the file's content on screen shows the viewer opened and read the file: URI.
        ActivityScenario.launch<MainActivity>(intent).use { waitForText("hello from another app") }
        // A document provider's address keeps its escapes on the way to the viewer.
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aplan.txt")
        // The shadow resolver answers openInputStream only for this exact URI, so the text shows
        // only if the viewer asks for it with %3A unchanged.
        shadowOf(app.contentResolver).registerInputStream(doc, "plan from a provider".byteInputStream())
        // Intent(intent) copies the earlier intent's action and class; only the data is replaced.
        ActivityScenario.launch<MainActivity>(Intent(intent).setData(doc)).use { waitForText("plan from a provider") }
    }
}
