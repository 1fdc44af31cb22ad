package com.torrobex.reader.office

import com.torrobex.reader.engine.DocxBlock
import com.torrobex.reader.engine.DocxRun
import com.torrobex.reader.engine.OfficeParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OfficeParserTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun docxGivesHeadingsStyledRunsBulletsTableAndImage() {
        val blocks = OfficeParser.parseDocx(OfficeFixtures.docx(tmp.root)).blocks
        assertEquals(DocxBlock.Heading(1, "Quarterly Report"), blocks[0])
        assertEquals(DocxBlock.Heading(2, "Overview"), blocks[1])
        assertEquals(
            DocxBlock.Paragraph(listOf(DocxRun("Bold ", isBold = true), DocxRun("slanted ", isItalic = true, isUnderline = true), DocxRun("plain"))),
            blocks[2]
        )
        assertEquals(DocxBlock.Paragraph(listOf(DocxRun("First point")), isBullet = true), blocks[3])
        assertEquals(DocxBlock.Table(listOf(listOf("Name", "Qty"), listOf("Pens", "4"))), blocks[4])
        val image = blocks[5] as DocxBlock.EmbeddedImage
        assertEquals("logo.png" to "PNG", image.name to String(image.bytes))
        assertEquals(6, blocks.size)
    }

    @Test
    fun xlsxGivesSheetsThroughRelativeAndAbsoluteRelsWithSharedInlineBooleanAndNumberCellsByReference() {
        val sheets = OfficeParser.parseXlsx(OfficeFixtures.xlsx(tmp.root)).sheets
        assertEquals(listOf("Sales", "Notes"), sheets.map { it.name })
        assertEquals(listOf(listOf("Item", "", "Price"), listOf("Green tea", "TRUE", "2.5")), sheets[0].rows)
        assertEquals(3, sheets[0].columnCount)
        assertEquals(listOf(listOf("7", "8")), sheets[1].rows)
    }

    @Test
    fun csvKeepsQuotedDelimitersQuotesAndNewlinesAndPadsRows() {
        val sheet = OfficeParser.parseCsv(OfficeFixtures.csv(tmp.root), ',').sheets.single()
        assertEquals("people", sheet.name)
        assertEquals(
            listOf(listOf("name", "comment"), listOf("Smith, J", "said \"hi\"\nthen left"), listOf("Lee", "")),
            sheet.rows
        )
    }

    @Test
    fun tsvSplitsOnTabsOnly() {
        val rows = OfficeParser.parseCsv(OfficeFixtures.tsv(tmp.root), '\t').sheets.single().rows
        assertEquals(listOf(listOf("fruit", "price"), listOf("Mango, ripe", "1\t2")), rows)
    }

    @Test
    fun pptxGivesSlidesInNumberOrderWithBodyTablesImagesAndNotes() {
        val slides = OfficeParser.parsePptx(OfficeFixtures.pptx(tmp.root)).slides
        assertEquals(listOf(2, 10), slides.map { it.index })
        assertEquals("Roadmap" to listOf("Ship v2", "Hire"), slides[0].title to slides[0].bodyLines)
        assertEquals("" to emptyList<List<List<String>>>(), slides[0].notes to slides[0].tables)
        assertEquals("Wrap-up", slides[1].title)
        assertEquals(listOf(listOf(listOf("Q1", "Q2"), listOf("10", "12"))), slides[1].tables)
        assertEquals("Mention the budget", slides[1].notes)
        assertEquals(listOf("IMG"), slides[1].images.map { String(it) })
    }
}
