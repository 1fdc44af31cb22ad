/*
 * Drives the real MainActivity through Compose semantics. Files are written straight into the
 * output folder, Home is refreshed so it rescans them, and assertions count nodes by their text.
 * Helpers wrap the harder steps: long-press menus, dialogs whose focused field keeps Compose from
 * idling, and waiting with timeouts instead of fixed sleeps. The rules run in order, so the
 * external volume exists before the activity starts.
 */
package com.torrobex.reader.home

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torrobex.reader.MainActivity
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/** Home and Browse through the running app, on files written into the app's output folder. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeBrowseTest {
    // Robolectric's Environment has no external volume until one is added; a device always has one.
    // Home's storage check needs it before the activity starts.
    @get:Rule(order = 0)
    val externalVolume = object : ExternalResource() {
        // let { } turns addExternalDir's File result into Unit, the return type before() needs.
        override fun before() = ShadowEnvironment.addExternalDir("sdcard").let { }
    }

    /**
     * Order 1 launches the activity only after the volume rule's before() has run.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored values, because the activity exists only once the rule has
     * launched it.
     */
    private val app get() = composeRule.activity.application as TorroBexApp
    private val outDir get() = FileUtils.getTorroBexOutputDir(app)
    private fun str(id: Int) = composeRule.activity.getString(id)
    /**
     * Builds a chip label the way Home shows it: a category label "X" with count 2 gives "X (2)".
     */
    private fun chip(category: FileCategory, count: Int) = "${str(category.labelRes)} ($count)"

    /**
     * Each file holds size copies of "x", so size is also its length in bytes. Parent folders are
     * created, so a nested folder such as Reports works.
     */
    private fun write(vararg names: String, size: Int = 4, dir: File = outDir): List<File> =
        names.map { File(dir, it).apply { parentFile!!.mkdirs(); writeText("x".repeat(size)) } }

    /**
     * Counts the nodes whose text is exactly this; 0 means the text is absent.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Waits for an exact count, so times = 0 waits for the text to disappear and 2 waits for it in
     * two places.
     */
    private fun waitShown(text: String, times: Int = 1) = composeRule.waitUntil(10_000) { count(text) == times }

    private fun click(text: String) = composeRule.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Scrolls first because a chip may start off screen, where a click would not land.
     */
    private fun clickChip(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /** Writes the files, then refreshes Home so its scan finds them. */
    private fun homeWith(vararg names: String): List<File> {
        val files = write(*names)
        val refresh = str(R.string.home_refresh)
        // Waits until the refresh button exists; onNode would fail at once if it were not there
        // yet.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithContentDescription(refresh).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription(refresh).performClick()
        // Every written name must be shown once before the test continues.
        names.forEach { waitShown(it) }
        return files
    }

    /** Opens a file row's action menu by a long press and picks an action. */
    private fun fileAction(name: String, action: Int) {
        // onFirst is needed because a name can appear in more than one node.
        composeRule.onAllNodesWithText(name).onFirst().performTouchInput { longClick() }
        composeRule.waitForIdle()
        click(str(action))
        // Pumps the looper and the Compose clock by hand for five frames instead of waitForIdle,
        // which an opened dialog's cursor would stall.
        repeat(5) {
            ShadowLooper.idleMainLooper()
            composeRule.mainClock.advanceTimeByFrame()
        }
    }

    /**
     * Acts on the open dialog's semantics directly: the dialog focuses its text field, whose
     * blinking cursor keeps Compose from idling, so the rule's finders would time out.
     */
    private fun inDialog(block: (List<SemanticsNode>) -> Unit) = composeRule.runOnUiThread {
        // Flattens the view tree depth first through every ViewGroup's children.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        // The dialog has its own Compose root; the first ViewRootForTest under its decor view
        // supplies that root's semantics.
        val root = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ViewRootForTest>().first()
        // The unmerged tree is used, so the text field and the button texts are found apart from
        // their parents.
        block(nodes(root.semanticsOwner.unmergedRootSemanticsNode))
    }

    /**
     * A node's top edge within the root; a smaller value is higher on screen, which is how sort
     * order is checked.
     */
    private fun top(text: String) = composeRule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Back is dispatched on the UI thread, as a system back press would be.
     */
    private fun back() = composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeListsFilesWithCategoryCounts() {
        homeWith("report.pdf", "manual.pdf", "notes.txt", "photo.png")
        // Waiting for the ALL chip with 4 ensures the scan has counted every file before the
        // per-category chips are checked.
        waitShown(chip(FileCategory.ALL, 4))
        assertEquals(1, count(chip(FileCategory.PDF, 2)))
        assertEquals(1, count(chip(FileCategory.TEXT_CODE, 1)))
        assertEquals(1, count(chip(FileCategory.IMAGE, 1)))
        // A category with no files still shows its chip, with count 0.
        assertEquals(1, count(chip(FileCategory.WORD, 0)))
    }

    @Test
    fun categoryChipAndSearchNarrowTheList() {
        homeWith("alpha.pdf", "beta.txt", "gamma.txt")
        // Text/code holds 2 here, beta.txt and gamma.txt, so alpha.pdf must vanish.
        clickChip(chip(FileCategory.TEXT_CODE, 2))
        waitShown("alpha.pdf", 0)
        assertEquals(1, count("beta.txt"))

        clickChip(chip(FileCategory.ALL, 3))
        waitShown("alpha.pdf")
        // onNode needs exactly one editable field, Home's search box; "gam" matches only
        // gamma.txt.
        composeRule.onNode(hasSetTextAction()).performTextInput("gam")
        waitShown("beta.txt", 0)
        assertEquals(0, count("alpha.pdf"))
        assertEquals(1, count("gamma.txt"))
    }

    @Test
    fun favoritingMovesFileIntoFavorites() {
        homeWith("keep.pdf", "skip.txt")
        // Shows that keep.pdf is not in Favorites before anything is favorited.
        click(str(R.string.tab_favorites))
        waitShown("keep.pdf", 0)
        click(str(R.string.tab_all_files))
        fileAction("keep.pdf", R.string.action_favorite)
        composeRule.waitForIdle()

        click(str(R.string.tab_favorites))
        waitShown("keep.pdf")
        assertEquals(0, count("skip.txt"))
    }

    @Test
    fun openingFilePutsItInRecentAndContinueReading() {
        // Destructuring takes the first written file, opened.txt.
        val (file) = homeWith("opened.txt", "unopened.txt")
        assertEquals(0, count(str(R.string.continue_reading)))
        click("opened.txt")
        val uri = Uri.fromFile(file).toString()
        // Waits until the metadata repository tracks the opened URI, so going back does not happen
        // before the record exists.
        composeRule.waitUntil(10_000) { runBlocking { app.metadataRepository.getTrackedDocument(uri) } != null }
        back()

        waitShown(str(R.string.continue_reading))
        waitShown("opened.txt", 2) // its card and its row
        // The Recent tab should list only files that were opened.
        click(str(R.string.tab_recent))
        waitShown("unopened.txt", 0)
        assertEquals(1, count("opened.txt"))
    }

    private fun rename(from: String, to: String) {
        fileAction(from, R.string.action_rename)
        // Calls the field's SetText action directly, which replaces the whole text with the new
        // name.
        inDialog { nodes -> nodes.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(to)) }
        // One frame lets the dialog recompose with the new name before Save is looked up.
        composeRule.mainClock.advanceTimeByFrame()
        inDialog { nodes ->
            val save = nodes.first { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { t -> t.text == str(R.string.save) } }
            // The node holding Save's text is not itself clickable; climbing its parents finds the
            // button that holds OnClick.
            generateSequence(save) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        }
    }

    @Test
    fun renameAndDeleteChangeDiskAndList() {
        val (old, taken) = homeWith("draft.txt", "taken.txt")
        // Distinct content lets the test prove later that taken.txt was not overwritten.
        taken.writeText("kept")
        // A name that another file already has is refused, so that file is not replaced.
        rename("draft.txt", "taken.txt")
        // Because the first rename was refused, draft.txt still exists for this one.
        rename("draft.txt", "final.txt")
        waitShown("final.txt")
        assertEquals("kept", taken.readText())
        waitShown("draft.txt", 0)
        val renamed = File(outDir, "final.txt")
        assertFalse(old.exists())
        assertTrue(renamed.exists())

        fileAction("final.txt", R.string.action_delete)
        composeRule.waitForIdle()
        // The second Delete, on the confirmation, performs the deletion.
        click(str(R.string.action_delete))
        waitShown("final.txt", 0)
        assertFalse(renamed.exists())
    }

    @Test
    fun browseOpensFolderGoesUpAndSorts() {
        val reports = File(outDir, "Reports")
        // At 900 and 10 bytes, the two files sort by size in the reverse of their name order.
        write("a_big.txt", size = 900, dir = reports)
        write("b_small.txt", size = 10, dir = reports)
        click(str(R.string.nav_browse))
        waitShown(str(R.string.folder_torrobex))
        // Picks the app's output folder, where Reports was written.
        clickChip(str(R.string.folder_torrobex))
        waitShown("Reports")

        click("Reports")
        waitShown("a_big.txt")
        assertTrue(top("a_big.txt") < top("b_small.txt")) // name ascending by default
        composeRule.onNodeWithContentDescription(str(R.string.sort_by)).performClick()
        click(str(R.string.sort_size_asc))
        // Uses waitUntil because the list reorders only after recomposition.
        composeRule.waitUntil(10_000) { top("b_small.txt") < top("a_big.txt") }

        // Back leaves Reports for its parent folder, where only the Reports entry is listed.
        back()
        waitShown("a_big.txt", 0)
        assertEquals(1, count("Reports"))
    }

    @Test
    fun contentUriIsCopiedIntoViewerCache() {
        // The shadow resolver serves only streams registered for a URI, so any content: address
        // works here.
        val uri = Uri.parse("content://com.example.files/doc/42")
        shadowOf(app.contentResolver).registerInputStream(uri, "shared text".byteInputStream())
        // The fallback name becomes the name of the cached copy.
        val local = FileUtils.resolveToLocalFile(app, uri, "shared.txt")
        assertEquals(File(FileUtils.getViewerCacheDir(app), "shared.txt"), local)
        assertEquals("shared text", local.readText())
    }
}
