/*
 * Drives MainActivity the way another app does, with an ACTION_VIEW intent on a file written into
 * the app's cache directory, and checks what each viewer shows through Compose semantics,
 * Robolectric shadows and the files the app writes out. The helpers form a short pipeline: file
 * writes the input, open launches a scenario, waitFor and node poll and pick text nodes, and
 * annotated with stylesOf reads the span styles that cover one word. find walks the classic view
 * tree for WebView and VideoView, which Compose semantics cannot reach. Work finished off the main
 * thread is awaited by idling the main looper (waitForToast) or by compose.waitForIdle after a
 * tap. The last test calls SyntaxHighlighter directly, with no activity.
 */
package com.torrobex.reader.viewers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.torrobex.reader.MainActivity
import com.torrobex.reader.engine.SyntaxHighlighter
import com.torrobex.reader.ShadowPdfDocument
import com.torrobex.reader.util.FileUtils
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Each viewer, reached the way another app hands a file over: ACTION_VIEW to MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPdfDocument::class])
class ViewersTest {
    /**
     * The empty rule launches no activity of its own; it finds the Compose content of whatever
     * scenario open launched.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Its cacheDir holds every input file, and FileUtils resolves the output directory from it.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Robolectric's Environment has no external volume until one is added; a device always has one.
    @Before
    fun addExternalVolume() {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Overwrites any earlier file of the same name and returns the File, so it can be passed
     * straight to open.
     */
    private fun file(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }

    /**
     * The explicit component skips the chooser, while the file Uri and ACTION_VIEW take the same
     * path an outside app's request would.
     */
    private fun open(file: File): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, MainActivity::class.java)
    )

    /**
     * Substring matching finds a highlighted line by a fragment, and the unmerged tree reaches
     * text that a parent node merges away; after 15 seconds the wait throws and fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A substring can match several nodes; the first in tree order is used.
     */
    private fun node(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst()

    /** Taps the icon, then lets the main looper run the work the tap launched. */
    private fun tapIcon(description: String) {
        // The content description must match exactly here, unlike the substring text helpers.
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * The Text property is a list, and its first entry is the node's own text with its spans.
     */
    private fun SemanticsNodeInteraction.annotated(): AnnotatedString =
        fetchSemanticsNode().config[SemanticsProperties.Text].first()

    /** Idles the main looper until background work has come back and shown [text]. */
    private fun waitForToast(text: String) = compose.waitUntil(15_000) {
        // A toast posted from background work only appears once its runnable runs on the main
        // looper.
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** The span styles that cover exactly [word] in the node's text. */
    private fun AnnotatedString.stylesOf(word: String) = text.indexOf(word).let { start ->
        spanStyles.filter { it.start == start && it.end == start + word.length }.map { it.item }
    }

    /** Waits for the first view of [type] in the activity's window. */
    private fun <T : View> find(scenario: ActivityScenario<MainActivity>, type: Class<T>): T {
        var found: View? = null
        // A matching view is recorded and its children are skipped, but later siblings are still
        // walked.
        fun walk(v: View) { if (type.isInstance(v)) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        // onActivity runs the walk on the main thread; it repeats because the viewer may attach
        // its view some time after launch.
        compose.waitUntil(15_000) { scenario.onActivity { walk(it.window.decorView) }; found != null }
        // The cast cannot see null here, since waitUntil throws instead of returning when nothing
        // is found.
        return type.cast(found)!!
    }

    // Under native graphics, as the start command runs them, Open as HTML once navigated off the main thread.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun kotlinSourceIsHighlightedWithLineNumbersAndOpensAsHtml() {
        // Three lines of source, so the line-number gutter must reach 3.
        val scenario = open(file("Main.kt", "fun main() {\n    val name = \"fun\" // done\n}"))
        waitFor("val name")
        val line = node("val name").annotated()
        // In "    val name = ..." the keyword starts at index 4, so only a span over exactly 4
        // until 7 counts; a span covering the whole line would not.
        assertTrue(line.stylesOf("val").isNotEmpty())
        // A keyword inside a string stays the string's colour, and the comment is italic.
        assertTrue(line.stylesOf("\"fun\"").isNotEmpty())
        // single requires exactly one span over "// done", so the comment is not also split into
        // keyword or string spans.
        assertTrue(line.stylesOf("// done").single().fontStyle == FontStyle.Italic)
        // Line numbers show for code.
        assertTrue(compose.onAllNodesWithText("3", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        // Open as HTML hands the text, escaped inside <pre>, to the nested HTML viewer.
        tapIcon("Open as HTML")
        // "fun main() {" holds no character that needs escaping, so the prefix appears in the HTML
        // exactly as written.
        assertTrue(shadowOf(find(scenario, WebView::class.java)).lastLoadDataWithBaseURL.data.startsWith("<pre>fun main() {"))
    }

    @Test
    fun withWordWrapOffTheLongestLineScrollsFullyIntoView() {
        // Five short rows, one row of 6 + 750 + 3 = 759 characters, then a hundred short rows, so
        // the long row starts just below the top of the list.
        open(file("wide.txt", "short\n".repeat(5) + "start ${"wide ".repeat(150)}end" + "\nshort".repeat(100)))
        waitFor("start wide")
        // The final assertion needs the long row to be wider than its viewport, which holds only
        // with wrapping off.
        compose.onAllNodesWithText("Word wrap").onFirst().performClick()
        // A little further down, the rows that come into view are measured after the long one.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 20f) }
        compose.waitForIdle()
        val text = node("start wide").fetchSemanticsNode()
        // Climbs from the text node to its nearest ancestor that scrolls horizontally, the row's
        // own scroller.
        val row = generateSequence(text) { it.parent }.first { SemanticsProperties.HorizontalScrollAxisRange in it.config }
        val limit = row.config[SemanticsProperties.HorizontalScrollAxisRange].maxValue()
        // With a 300 px viewport and 2000 px of text, the largest scroll offset must be at least
        // 1700 for the last word to come into view; the message prints the measured sizes on
        // failure.
        assertTrue("$limit ${row.size} ${text.size}", text.size.width > row.size.width && limit + row.size.width >= text.size.width)
    }

    @Test
    fun jsonIsPrettyPrintedAndHighlightedUntilToggledOff() {
        // Compact input, so the ": " that waitFor expects can only come from pretty printing.
        open(file("data.json", """{"name":"Ann","tags":["a/b"],"n":12}"""))
        waitFor("\"name\": \"Ann\"")
        val line = node("\"name\": \"Ann\"").annotated()
        // single means the key carries exactly one span over its quoted text, and that span is
        // semibold.
        assertTrue(line.stylesOf("\"name\"").single().fontWeight == FontWeight.SemiBold)
        assertTrue(line.stylesOf("\"Ann\"").isNotEmpty())
        // The printed array must keep the slash as written, with no backslash before it.
        waitFor("\"a/b\"")
        tapIcon("Format JSON")
        // With formatting off, the original compact text is shown again exactly as the file holds
        // it.
        waitFor("""{"name":"Ann","tags":["a/b"],"n":12}""")
    }

    @Test
    fun markdownPreviewShowsBlocksAndInlineStyles() {
        open(file("notes.md", "# Title\n> quoted\n- item **bold** and *slanted* and `code`\n```\nval a = 1\n```\nplain"))
        waitFor("Title")
        // The heading's "# " marker must not reach the screen.
        assertTrue(compose.onAllNodesWithText("# Title", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        val sizes = listOf("Title", "plain").map { text ->
            val results = mutableListOf<TextLayoutResult>()
            // The layout-result action fills the list, and the style's font size tells the heading
            // apart from a paragraph.
            node(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
            results.first().layoutInput.style.fontSize.value
        }
        assertTrue(sizes[0] > sizes[1])
        // "• " stands for the "- " list marker, and the fenced line must show without its fences.
        listOf("quoted", "• ", "val a = 1").forEach(::waitFor)
        // The **, * and backtick markers are removed, so the rendered item reads as one plain
        // sentence.
        val item = node("item bold and slanted and code").annotated()
        assertEquals(FontWeight.Bold, item.stylesOf("bold").single().fontWeight)
        assertEquals(FontStyle.Italic, item.stylesOf("slanted").single().fontStyle)
        assertEquals(FontFamily.Monospace, item.stylesOf("code").single().fontFamily)
    }

    @Test
    fun htmlPreviewLoadsThePageWithoutJavaScript() {
        val page = "<h1>Hello</h1><script>alert(1)</script>"
        val webView = find(open(file("page.html", page)), WebView::class.java)
        // The page is loaded as it was written, script tag included; only the disabled JavaScript
        // keeps it from running.
        assertEquals(page, shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertFalse(webView.settings.javaScriptEnabled)
    }

    @Test
    fun imageDecodesRotatesAndConvertsToOnePagePdf() {
        val image = File(context.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        open(image)
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isNotEmpty() }
        val before = compose.onAllNodesWithContentDescription("photo.png").onFirst().fetchSemanticsNode().boundsInRoot
        tapIcon("Rotate")
        // A quarter turn of the portrait image box lays its width along the screen's height.
        val after = compose.onAllNodesWithContentDescription("photo.png").onFirst().fetchSemanticsNode().boundsInRoot
        // Allows 1 px for rounding in layout.
        assertEquals(before.width, after.height, 1f)
        tapIcon("Convert to PDF")
        // The PDF takes the image's base name inside the app's output directory.
        val pdf = File(FileUtils.getTorroBexOutputDir(context), "photo.pdf")
        // Waiting for the image node to go away is the sign that conversion has finished.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isEmpty() }
        // PdfBox reads back the file written through ShadowPdfDocument, registered on this class;
        // one image must make one page.
        assertEquals(1, PDDocument.load(pdf).use { it.numberOfPages })
    }

    @Test
    fun zipListsEntersGoesUpExtractsAllAndOpensAnEntry() {
        val zip = File(context.cacheDir, "pack.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            listOf("docs/" to "", "docs/readme.txt" to "hello from zip", "top.txt" to "top").forEach { (name, text) ->
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        open(zip)
        // The directory entry "docs/" is counted too, giving 3 entries.
        listOf("3 entries", "docs", "top.txt").forEach(::waitFor)
        node("docs").performClick()
        listOf("/docs/", "readme.txt").forEach(::waitFor)
        assertTrue(compose.onAllNodesWithText("top.txt").fetchSemanticsNodes().isEmpty())
        // The up control has no text of its own, so it is found as the clickable sibling of the
        // "/docs/" path header.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("/docs/")), useUnmergedTree = true).performClick()
        listOf("Root", "top.txt").forEach(::waitFor)
        tapIcon("Extract all")
        // Extraction goes into a folder named after the archive's base name.
        val out = File(FileUtils.getTorroBexOutputDir(context), "pack")
        waitForToast("Extracted to ${out.absolutePath}")
        // The entry keeps its folder, so readme.txt lands under docs.
        assertEquals("hello from zip", File(out, "docs/readme.txt").readText())
        node("docs").performClick()
        waitFor("readme.txt")
        node("readme.txt").performClick()
        waitFor("hello from zip")
    }

    @Test
    fun zipWithAnEscapingEntryIsNotExtracted() {
        val zip = File(context.cacheDir, "evil.zip")
        // The entry's name climbs one level out of the extraction folder, and it holds a single
        // byte.
        ZipOutputStream(zip.outputStream()).use { z -> z.putNextEntry(ZipEntry("../escape.txt")); z.write(1); z.closeEntry() }
        open(zip)
        // The count has no singular form, so one entry still reads "1 entries".
        waitFor("1 entries")
        tapIcon("Extract all")
        waitForToast("Blocked Zip Slip path: ../escape.txt")
        // evil/../escape.txt would resolve to escape.txt directly in the output directory, so its
        // absence shows nothing was written there.
        assertFalse(File(FileUtils.getTorroBexOutputDir(context), "escape.txt").exists())
    }

    @Test
    fun unknownFileShowsItsHexDump() {
        // Five bytes and twelve zeros make 17 bytes: one full row of 16 and a second row holding a
        // single byte.
        File(context.cacheDir, "blob.bin").apply { writeBytes(byteArrayOf(0x41, 0x42, 0x43, 0, 0x7f) + ByteArray(12)) }.let(::open)
        waitFor("Hex preview")
        // Offsets are eight hex digits and bytes are upper-case pairs.
        waitFor("00000000  41 42 43 00 7F 00")
        // 0x00 and 0x7F cannot be printed, so the text column shows them as dots after "ABC".
        waitFor("ABC..")
        waitFor("00000010  00")
    }

    @Test
    fun audioReachesThePlayerWithItsSourceAndVideoTheVideoView() {
        val sources = mutableListOf<DataSource>()
        // Records every data source the player is asked to prepare and reports 5000 ms of media
        // with no preparation delay, so the file's few bytes are never decoded.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(5_000, 0) }
        val song = file("song.mp3", "ID3")
        open(song)
        compose.waitUntil(15_000) { sources.isNotEmpty() }
        // single means exactly one source was prepared, and it is the file's absolute path.
        assertEquals(DataSource.toDataSource(song.absolutePath), sources.single())
        waitFor("Playback speed")
        val clip = file("clip.mp4", "ftyp")
        // The video goes to a VideoView by path, not through the audio player.
        assertEquals(clip.absolutePath, shadowOf(find(open(clip), VideoView::class.java)).videoPath)
    }

    @Test
    fun highlighterRules() {
        val colors = lightColorScheme()
        // Python comments start with '#'; in C-like code '#' is no comment.
        assertEquals(FontStyle.Italic, SyntaxHighlighter.highlight("x = 1 # if", "py", colors, false).spanStyles.last().item.fontStyle)
        assertTrue(SyntaxHighlighter.highlight("#include", "c", colors, false).spanStyles.none { it.item.fontStyle == FontStyle.Italic })
        // SQL keywords are found in any case; other languages' keywords are case-sensitive.
        assertEquals(1, SyntaxHighlighter.highlight("SELECT", "sql", colors, true).spanStyles.size)
        // "Fun" differs from the keyword fun only in case, so it gets no span at all.
        assertEquals(0, SyntaxHighlighter.highlight("Fun", "kt", colors, true).spanStyles.size)
        // Text that is not JSON is left as it is.
        assertEquals("{oops", SyntaxHighlighter.prettyPrintJson("{oops"))
    }
}
