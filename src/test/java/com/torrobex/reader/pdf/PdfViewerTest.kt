package com.torrobex.reader.pdf

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.torrobex.reader.MainActivity
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.engine.PdfFilePrintAdapter
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
class PdfViewerTest {
    // Robolectric's Environment has no external volume until one is added; a device always has one.
    // Home's storage check needs it before the activity starts.
    @get:Rule(order = 0)
    val externalVolume = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("sdcard")
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: TorroBexApp = ApplicationProvider.getApplicationContext()

    // Four pages: "apple" once on page 1 and twice on page 3, and a "Chapter N" outline entry per page.
    private fun makePdf(name: String, password: String? = null): File {
        val file = File(app.cacheDir, name)
        PDDocument().use { doc ->
            val outline = PDDocumentOutline()
            listOf("apple tart", "pear", "apple pie and Apple juice", "plum").forEachIndexed { i, text ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 18f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(text)
                    it.endText()
                }
                outline.addLast(PDOutlineItem().apply {
                    title = "Chapter ${i + 1}"
                    destination = PDPageFitDestination().apply { setPage(page) }
                })
            }
            doc.documentCatalog.documentOutline = outline
            password?.let { doc.protect(StandardProtectionPolicy(it, it, AccessPermission())) }
            doc.save(file)
        }
        return file
    }

    // Opened the way another app hands a file over: MainActivity takes the URI of its ACTION_VIEW intent.
    private fun open(file: File): String = Uri.fromFile(file).toString().also { rule.activity.incomingUriFlow.value = it }

    private fun waitText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitPage(page: Int) = rule.waitUntil(30_000) {
        rule.onAllNodesWithContentDescription("Page $page of 4").fetchSemanticsNodes().isNotEmpty()
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun goTo(page: Int) {
        menu("Go to page")
        rule.onNode(hasSetTextAction()).performTextReplacement("$page")
        rule.onNodeWithText("OK").performClick()
    }

    private fun tracked(uri: String) = runBlocking { app.metadataRepository.getTrackedDocument(uri) }

    @Test
    fun pagesRenderAsBitmaps() {
        open(makePdf("render.pdf"))
        waitPage(1)
        rule.onNodeWithText("Page 1 of 4").assertExists()
    }

    @Test
    fun searchListsMatchingPagesWithCounts() {
        open(makePdf("search.pdf"))
        waitPage(1)
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("apple")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitText("3 matches")
        rule.onNodeWithText("P1").assertExists()
        rule.onNodeWithText("1 matches").assertExists()
        rule.onNodeWithText("P3").assertExists()
        rule.onNodeWithText("2 matches").assertExists()
        assertTrue(rule.onAllNodesWithText("P2").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("P3").performClick()
        waitText("Page 3 of 4")
    }

    @Test
    fun tableOfContentsListsOutlineAndJumps() {
        open(makePdf("toc.pdf"))
        waitPage(1)
        menu("Table of contents")
        waitText("Chapter 4")
        rule.onNodeWithText("Chapter 1").assertExists()
        rule.onNodeWithText("4").assertExists()
        rule.onNodeWithText("Chapter 3").performClick()
        waitText("Page 3 of 4")
    }

    @Test
    fun bookmarkIsStoredListedAndRemoved() {
        val uri = open(makePdf("bookmark.pdf"))
        waitPage(1)
        rule.onNodeWithContentDescription("Bookmark").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  intro  ")
        rule.onNodeWithText("Save").performClick()
        val stored = { runBlocking { app.metadataRepository.bookmarksForDocument(uri).first() } }
        rule.waitUntil(10_000) { stored().isNotEmpty() }
        assertEquals(0, stored().single().pageIndex)
        assertEquals("intro", stored().single().note)
        menu("Bookmarks")
        waitText("intro")
        rule.onNodeWithText("intro").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("intro").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Bookmark").performClick()
        rule.waitUntil(10_000) { stored().isEmpty() }
    }

    @Test
    fun goToPageMovesCurrentPageAndStoredProgress() {
        val uri = open(makePdf("goto.pdf"))
        waitPage(1)
        goTo(3)
        waitText("Page 3 of 4")
        rule.waitUntil(10_000) { tracked(uri)?.lastPage == 2 }
        assertEquals(4, tracked(uri)?.totalPages)
    }

    // On Robolectric's default phone screen (w320dp-h470dp) the last page is shorter than the list,
    // so the page before it stays the first visible one.
    @Test
    fun lastPageCountsAsCurrentAtTheEndOfTheList() {
        val uri = open(makePdf("last.pdf"))
        waitPage(1)
        goTo(4)
        rule.waitUntil(10_000) { tracked(uri)?.lastPage == 3 }
        rule.waitForIdle()
        rule.onNodeWithText("Page 4 of 4").assertExists()
        assertEquals(3, tracked(uri)?.lastPage)
    }

    // A bookmark on page 1 (index 0) opens there, though a later page is stored.
    @Test
    fun reopeningStartsAtTheStoredPageAndAPage1BookmarkAtPage1() {
        val file = makePdf("reopen.pdf")
        val uri = open(file)
        waitPage(1)
        rule.onNodeWithContentDescription("Bookmark").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("First page note")
        rule.onNodeWithText("Save").performClick()
        goTo(3)
        rule.waitUntil(10_000) { tracked(uri)?.lastPage == 2 }
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Continue reading")
        open(file)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Continue reading").fetchSemanticsNodes().isEmpty() }
        waitText("Page 3 of 4")
        rule.waitForIdle()
        rule.onNodeWithText("Page 3 of 4").assertExists()
        assertEquals(2, tracked(uri)?.lastPage)
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Tools")
        rule.onNodeWithText("Tools").performClick()
        // Bookmarks is the last tool, below the fold of the default screen.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Bookmarks"))
        rule.onNodeWithText("Bookmarks").performClick()
        waitText("First page note")
        rule.onNodeWithText("First page note").performClick()
        waitText("Page 1 of 4")
    }

    @Test
    fun encryptedFileAsksForPasswordAndRejectsWrongOne() {
        open(makePdf("secret.pdf", password = "s3cret"))
        waitText("Password required")
        rule.onNode(hasSetTextAction()).performTextReplacement("wrong")
        rule.onNodeWithText("Unlock").performClick()
        waitText("Wrong password")
        rule.onNode(hasSetTextAction()).performTextReplacement("s3cret")
        rule.onNodeWithText("Unlock").performClick()
        waitPage(1)
        assertTrue(rule.onAllNodesWithText("Password required").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun printAdapterWritesWholeFile() {
        val source = makePdf("print.pdf")
        val target = File(app.cacheDir, "printed.pdf")
        var written: Array<out PageRange>? = null
        // The adapter closes the descriptor when it has written, as the print framework expects.
        val destination = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        PdfFilePrintAdapter(source, "print.pdf").onWrite(
            arrayOf(PageRange(0, 0)), destination, null,
            object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = pages }
            }
        )
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), written)
        assertArrayEquals(source.readBytes(), target.readBytes())
    }
}
