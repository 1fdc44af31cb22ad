package com.torrobex.reader.office

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.torrobex.reader.MainActivity
import com.torrobex.reader.ShadowPdfDocument
import com.torrobex.reader.util.FileUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * Opens each office file as MainActivity opens a URI that another app hands it, through the
 * viewer route.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowPdfDocument::class])
class OfficeViewerRouteTest {
    // Robolectric's Environment has no external volume until one is added; a device always has one.
    @get:Rule(order = 0)
    val externalVolume = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("sdcard")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun open(make: (File) -> File) {
        compose.activity.incomingUriFlow.value = Uri.fromFile(make(compose.activity.cacheDir)).toString()
    }

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()

    @Test
    fun docxShowsHeadingsBulletsAndTable() {
        open(OfficeFixtures::docx)
        listOf("Quarterly Report", "• First point", "Pens").forEach(::waitFor)
    }

    @Test
    fun xlsxShowsSheetTabsAndTappedCellReference() {
        open(OfficeFixtures::xlsx)
        listOf("Green tea", "Notes").forEach(::waitFor)
        click("Green tea")
        waitFor("A2")
    }

    @Test
    fun csvShowsQuotedCell() {
        open(OfficeFixtures::csv)
        waitFor("Smith, J")
    }

    @Test
    fun tsvShowsTabSeparatedCells() {
        open(OfficeFixtures::tsv)
        waitFor("Mango, ripe")
    }

    @Test
    fun pptxMovesToNextSlideWithTableAndNotes() {
        open(OfficeFixtures::pptx)
        listOf("Roadmap", "Slide 1 of 2").forEach(::waitFor)
        compose.onAllNodesWithContentDescription("Next").onFirst().performClick()
        listOf("Wrap-up", "Slide 2 of 2", "Q2", "Speaker notes", "Mention the budget").forEach(::waitFor)
    }

    // A paragraph taller than a page goes on over the next pages instead of being cut off.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun docxExportWritesPdf() {
        open { OfficeFixtures.docx(it, OfficeFixtures.wp("long ".repeat(4000) + "end")) }
        waitFor("Quarterly Report")
        compose.onAllNodesWithContentDescription("Export to PDF").onFirst().performClick()
        val pdf = File(FileUtils.getTorroBexOutputDir(compose.activity), "report.pdf")
        compose.waitUntil(30_000) { pdf.exists() && pdf.readText().trimEnd().endsWith("%%EOF") }
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        assertTrue(PDDocument.load(pdf).use { it.numberOfPages } > 3)
    }
}
