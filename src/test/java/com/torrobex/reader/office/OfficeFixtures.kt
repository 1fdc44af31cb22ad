/*
 * Writes small office files into a given directory and returns each one. The docx, xlsx and pptx
 * builders go through zip, which writes each name-to-text pair as one entry in the order given;
 * csv and tsv write plain text. The helpers wp, wtc, at and atc wrap text in WordprocessingML and
 * DrawingML paragraph, run and table-cell markup. The namespace constants are pasted into root
 * elements so that the prefixes resolve. The content covers cases such as split shared strings,
 * sheet parts named by relationships, quoted separators and out-of-order slides.
 */
package com.torrobex.reader.office

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a small DOCX, XLSX, CSV, TSV and PPTX from the XML held here. */
object OfficeFixtures {
    /**
     * These are namespace declarations inserted verbatim as attributes: W, A, P and R bind
     * prefixes, while S and RELS set the default namespace.
     */
    private const val W = """xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main""""
    private const val A = """xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main""""
    private const val P = """xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main""""
    private const val R = """xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships""""
    private const val S = """xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main""""
    private const val RELS = """xmlns="http://schemas.openxmlformats.org/package/2006/relationships""""
    /**
     * Unlike the constants above, this is a bare URI, used as the start of each relationship's
     * Type value.
     */
    private const val TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /**
     * Each pair becomes one entry whose text is encoded as UTF-8; the file is truncated first, so
     * a second call replaces it.
     */
    private fun zip(file: File, vararg entries: Pair<String, String>): File {
        // use closes the stream, which writes the archive's central directory; without it the file
        // would not open as a zip.
        ZipOutputStream(file.outputStream()).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return file
    }

    /**
     * pPr and rPr are pasted raw, so callers pass whole <w:pPr> or <w:rPr> elements. The text is
     * not escaped, and xml:space="preserve" keeps its leading and trailing spaces.
     */
    fun wp(text: String, pPr: String = "", rPr: String = "") =
        "<w:p>$pPr<w:r>$rPr<w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"

    /**
     * A Word table cell holds paragraphs, so the text goes through wp.
     */
    private fun wtc(text: String) = "<w:tc>${wp(text)}</w:tc>"

    /**
     * This is a DrawingML paragraph with a single run, used in slide shapes, notes and table
     * cells.
     */
    private fun at(text: String) = "<a:p><a:r><a:t>$text</a:t></a:r></a:p>"

    private fun atc(text: String) = "<a:tc><a:txBody>${at(text)}</a:txBody></a:tc>"

    /**
     * tail goes inside the body after the fixed content. The image relationship rId5 resolves
     * against word/ to word/media/logo.png, whose bytes are three letters rather than real image
     * data. The third run turns bold and underline off by value.
     */
    fun docx(dir: File, tail: String = "") = zip(
        File(dir, "report.docx"),
        "word/document.xml" to "<w:document $W $A $R><w:body>" +
            wp("Quarterly Report", "<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>") +
            wp("Overview", "<w:pPr><w:pStyle w:val=\"Heading2\"/></w:pPr>") +
            "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Bold </w:t></w:r>" +
            "<w:r><w:rPr><w:i/><w:u w:val=\"single\"/></w:rPr><w:t xml:space=\"preserve\">slanted </w:t></w:r>" +
            "<w:r><w:rPr><w:b w:val=\"0\"/><w:u w:val=\"none\"/></w:rPr><w:t>plain</w:t></w:r></w:p>" +
            wp("First point", "<w:pPr><w:numPr><w:ilvl w:val=\"0\"/></w:numPr></w:pPr>") +
            "<w:tbl><w:tr>${wtc("Name")}${wtc("Qty")}</w:tr><w:tr>${wtc("Pens")}${wtc("4")}</w:tr></w:tbl>" +
            "<w:p><w:r><w:drawing><a:blip r:embed=\"rId5\"/></w:drawing></w:r></w:p>" +
            tail + "</w:body></w:document>",
        "word/_rels/document.xml.rels" to "<Relationships $RELS>" +
            "<Relationship Id=\"rId5\" Type=\"$TYPE/image\" Target=\"media/logo.png\"/></Relationships>",
        "word/media/logo.png" to "PNG",
    )

    /** Sheet "Sales" lives at a part the workbook rels name, not at the default sheet1.xml; "Notes" has an absolute target. */
    fun xlsx(dir: File) = zip(
        File(dir, "stock.xlsx"),
        "xl/workbook.xml" to "<workbook $S $R><sheets><sheet name=\"Sales\" sheetId=\"1\" r:id=\"rId3\"/>" +
            "<sheet name=\"Notes\" sheetId=\"2\" r:id=\"rId4\"/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "<Relationships $RELS>" +
            "<Relationship Id=\"rId3\" Type=\"$TYPE/worksheet\" Target=\"worksheets/data.xml\"/>" +
            "<Relationship Id=\"rId4\" Type=\"$TYPE/worksheet\" Target=\"/xl/worksheets/sheet9.xml\"/></Relationships>",
        "xl/sharedStrings.xml" to "<sst $S><si><t>Item</t></si><si><r><t>Pri</t></r><r><t>ce</t></r></si></sst>",
        "xl/worksheets/data.xml" to "<worksheet $S><sheetData>" +
            "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>" +
            "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>Green tea</t></is></c><c r=\"B2\" t=\"b\"><v>1</v></c>" +
            "<c r=\"C2\"><v>2.5</v></c></row></sheetData></worksheet>",
        "xl/worksheets/sheet9.xml" to "<worksheet $S><sheetData><row><c><v>7</v></c><c><v>8</v></c></row></sheetData></worksheet>",
    )

    /**
     * The second record holds a quoted comma, doubled quotes and a bare LF inside quotes. The
     * first two rows end in CRLF, and the last row has a single field ending in LF.
     */
    fun csv(dir: File) = File(dir, "people.csv").apply {
        writeText("name,comment\r\n\"Smith, J\",\"said \"\"hi\"\"\nthen left\"\r\nLee\n")
    }

    /**
     * In TSV the comma in "Mango, ripe" is plain data, and the quoted field holds a tab.
     */
    fun tsv(dir: File) = File(dir, "prices.tsv").apply { writeText("fruit\tprice\nMango, ripe\t\"1\t2\"\n") }

    /** slide10 is stored before slide2, so the order must come from the slide numbers. */
    fun pptx(dir: File) = zip(
        File(dir, "deck.pptx"),
        "ppt/slides/slide10.xml" to "<p:sld $P $A><p:cSld><p:spTree><p:sp><p:txBody>${at("Wrap-up")}</p:txBody></p:sp>" +
            "<p:graphicFrame><a:graphic><a:graphicData><a:tbl><a:tr>${atc("Q1")}${atc("Q2")}</a:tr>" +
            "<a:tr>${atc("10")}${atc("12")}</a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>" +
            "</p:spTree></p:cSld></p:sld>",
        "ppt/slides/_rels/slide10.xml.rels" to "<Relationships $RELS>" +
            "<Relationship Id=\"rId2\" Type=\"$TYPE/notesSlide\" Target=\"../notesSlides/notesSlide1.xml\"/>" +
            "<Relationship Id=\"rId3\" Type=\"$TYPE/image\" Target=\"../media/chart.png\"/></Relationships>",
        "ppt/notesSlides/notesSlide1.xml" to "<p:notes $P $A><p:cSld><p:spTree><p:sp><p:txBody>" +
            "${at("Mention the budget")}</p:txBody></p:sp></p:spTree></p:cSld></p:notes>",
        "ppt/media/chart.png" to "IMG",
        "ppt/slides/slide2.xml" to "<p:sld $P $A><p:cSld><p:spTree><p:sp><p:txBody>${at("Roadmap")}</p:txBody></p:sp>" +
            "<p:sp><p:txBody><a:p><a:r><a:t>Ship </a:t></a:r><a:r><a:t>v2</a:t></a:r></a:p>${at("Hire")}</p:txBody></p:sp>" +
            "</p:spTree></p:cSld></p:sld>",
    )
}
