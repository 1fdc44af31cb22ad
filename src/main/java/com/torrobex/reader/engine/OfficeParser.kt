/*
 * Reads DOCX, XLSX and PPTX ZIP packages and CSV/TSV text into block, sheet and slide models for a
 * reader view. Each Office entry point opens the archive in a use block and reads named parts as
 * bytes through readEntryBytes. It parses them with parseXml and walks the DOM with local-name
 * helpers, so namespace prefixes never affect a match. Relationship parts are read first into
 * id-to-path maps, so that image embed ids, worksheet ids and slide image and notes links can
 * later be turned into entry paths. CSV is handled by a single character-by-character state
 * machine, and the object keeps no state between calls.
 */
package com.torrobex.reader.engine

import java.io.ByteArrayInputStream
import java.io.File
import java.util.LinkedHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Parses Office OOXML documents (DOCX, XLSX, PPTX) and CSV files and converts them to
 * "Reader-ready" document objects using the platform DOM parser —
 * no third-party library required.
 *
 * DOCX structure: word/document.xml inside a ZIP.
 * XLSX structure: xl/sharedStrings.xml + xl/worksheets/sheet{N}.xml inside a ZIP.
 *
 * Only the subset of OOXML vocabulary needed for "Reader View" is parsed.
 */
object OfficeParser {

    // ── XML utilities ────────────────────────────────────────────────────────

    private fun parseXml(bytes: ByteArray): org.w3c.dom.Document {
        // Namespace awareness is what gives elements and attributes a non-null localName; the
        // helpers fall back to the text after ':' in nodeName when it is null. Each setFeature
        // call is wrapped in runCatching, so a parser that rejects a feature name still yields a
        // usable factory instead of throwing.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Prevent XXE / billion-laughs.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        // A fresh factory and builder are made on every call, so nothing is shared between parses;
        // malformed XML throws from here unless the call site catches it.
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    // ── ZIP entry helpers ────────────────────────────────────────────────────

    private fun ZipFile.readEntryBytes(path: String): ByteArray? {
        // An absent entry gives null rather than an exception, so callers can treat optional parts
        // with ?: or ?.let.
        val entry: ZipEntry = getEntry(path) ?: return null
        // The whole entry is read into memory, and use closes the entry stream afterwards.
        return getInputStream(entry).use { it.readBytes() }
    }

    /**
     * Only direct children are examined, unlike the descendant helpers below; for example, a table
     * row yields only its own cells and not the cells of a table nested inside one of them.
     */
    private fun Element.childElementsByLocalName(localName: String): List<Element> {
        val list = ArrayList<Element>()
        val children = childNodes
        for (i in 0 until children.length) {
            val node = children.item(i)
            if (node.nodeType == Node.ELEMENT_NODE) {
                val el = node as Element
                // For example, an element named "w:p" with no namespace information resolves to
                // "p".
                val name = el.localName ?: el.nodeName.substringAfter(':')
                if (name == localName) list.add(el)
            }
        }
        return list
    }

    private fun Element.firstDescendantByLocalName(localName: String): Element? {
        // "*" matches any namespace, and the list is in document order, so item 0 is the first
        // match in a depth-first walk and may sit deep inside a nested element rather than being a
        // direct child.
        val list = getElementsByTagNameNS("*", localName)
        return if (list.length > 0) list.item(0) as? Element else null
    }

    private fun Element.allDescendantsByLocalName(localName: String): List<Element> {
        val nodes = getElementsByTagNameNS("*", localName)
        // The as? cast together with filterNotNull keeps only Element nodes.
        return List(nodes.length) { i -> nodes.item(i) as? Element }.filterNotNull()
    }

    /** Returns the value of the attribute with the given local name, ignoring any namespace prefix. */
    private fun Element.attrByLocalName(localName: String): String? {
        val attrs = attributes ?: return null
        for (i in 0 until attrs.length) {
            val attr = attrs.item(i)
            // The first attribute in map order whose local name matches wins, so "r:embed" and a
            // plain "embed" are treated the same.
            val name = attr.localName ?: attr.nodeName.substringAfter(':')
            if (name == localName) return attr.nodeValue
        }
        return null
    }

    // ── DOCX parsing ─────────────────────────────────────────────────────────

    fun parseDocx(file: File): DocxDocument {
        // A package without word/document.xml yields an empty document rather than an error.
        ZipFile(file).use { zip ->
            val docBytes = zip.readEntryBytes("word/document.xml") ?: return DocxDocument(emptyList())

            // Optional relationships file (maps rIdN -> media path)
            val relsMap = LinkedHashMap<String, String>()
            // The relationships part is optional, and its parsing sits inside runCatching, so a
            // broken rels part only loses images; for a repeated Id, the last Target is kept.
            zip.readEntryBytes("word/_rels/document.xml.rels")?.let { relBytes ->
                runCatching {
                    val relDoc = parseXml(relBytes)
                    relDoc.documentElement.allDescendantsByLocalName("Relationship").forEach { rel ->
                        val id     = rel.getAttribute("Id")
                        val target = rel.getAttribute("Target")
                        if (id.isNotBlank() && target.isNotBlank()) {
                            // For example, "media/image1.png" becomes "word/media/image1.png",
                            // while "word/media/x.png" is kept as is.
                            relsMap[id] = if (target.startsWith("word/")) target else "word/$target"
                        }
                    }
                }
            }

            // Unlike the rels part, a parse failure here is not caught and propagates to the
            // caller.
            val xml  = parseXml(docBytes)
            val body = xml.documentElement.firstDescendantByLocalName("body")
                ?: return DocxDocument(emptyList())

            val blocks = ArrayList<DocxBlock>()

            // Only direct children of body are handled; any element other than p and tbl is
            // ignored.
            for (i in 0 until body.childNodes.length) {
                val node = body.childNodes.item(i)
                if (node.nodeType != Node.ELEMENT_NODE) continue
                val el  = node as Element
                val tag = el.localName ?: el.nodeName.substringAfter(':')

                when (tag) {
                    "p" -> {
                        // Only the paragraph's own pPr is read; styleVal is the empty string when
                        // there is no pStyle, which leads to headingLevel 0 below.
                        val pPr     = el.childElementsByLocalName("pPr").firstOrNull()
                        val styleEl = pPr?.firstDescendantByLocalName("pStyle")
                        val styleVal = styleEl?.attrByLocalName("val").orEmpty()
                        // Any paragraph with numbering properties counts as a bullet, whatever its
                        // number format.
                        val isBullet = pPr?.firstDescendantByLocalName("numPr") != null
                        val isRtl    = pPr?.firstDescendantByLocalName("bidi") != null

                        // Look for embedded images
                        el.allDescendantsByLocalName("blip").forEach { blip ->
                            val embedId = blip.attrByLocalName("embed")
                            // An image needs both a known embed id and an existing entry. Each one
                            // is added as its own block ahead of the paragraph's block, so a
                            // paragraph holding only an image adds the image and is then skipped
                            // by the empty-text check.
                            val targetPath = embedId?.let { relsMap[it] }
                            if (targetPath != null) {
                                zip.readEntryBytes(targetPath)?.let { imgBytes ->
                                    blocks.add(DocxBlock.EmbeddedImage(targetPath.substringAfterLast('/'), imgBytes))
                                }
                            }
                        }

                        val runs = ArrayList<DocxRun>()
                        // Only runs that are direct children of the paragraph are read.
                        for (runEl in el.childElementsByLocalName("r")) {
                            val rPr        = runEl.childElementsByLocalName("rPr").firstOrNull()
                            val boldEl     = rPr?.firstDescendantByLocalName("b")
                            // A present toggle with no val gives a null attribute, which counts as
                            // on; val "0" or "false" turns it off, and any other value, such as
                            // "true" or "1", leaves it on.
                            val bold       = boldEl != null &&
                                boldEl.attrByLocalName("val") != "0" && boldEl.attrByLocalName("val") != "false"
                            val italicEl   = rPr?.firstDescendantByLocalName("i")
                            val italic     = italicEl != null &&
                                italicEl.attrByLocalName("val") != "0" && italicEl.attrByLocalName("val") != "false"
                            val underEl    = rPr?.firstDescendantByLocalName("u")
                            // Underline is on for any val other than "none", including a missing
                            // val.
                            val underline  = underEl != null && underEl.attrByLocalName("val") != "none"
                            val textBuf    = StringBuilder()
                            val rChildren  = runEl.childNodes
                            // Run children are visited in order, so text, breaks (newline) and
                            // tabs (four spaces) interleave as they appear.
                            for (j in 0 until rChildren.length) {
                                val rNode = rChildren.item(j)
                                if (rNode.nodeType != Node.ELEMENT_NODE) continue
                                val rEl = rNode as Element
                                val rTag = rEl.localName ?: rEl.nodeName.substringAfter(':')
                                when (rTag) {
                                    "t"    -> textBuf.append(rEl.textContent)
                                    "br"   -> textBuf.append("\n")
                                    "tab"  -> textBuf.append("    ")
                                    else   -> Unit
                                }
                            }
                            // Runs that produced no text, such as property-only runs, are dropped.
                            if (textBuf.isNotEmpty()) {
                                runs.add(DocxRun(textBuf.toString(), bold, italic, underline))
                            }
                        }

                        // The trimmed text is used only for the emptiness test and as heading
                        // text; the runs themselves keep their untrimmed text.
                        val plain = runs.joinToString("") { it.text }.trim()
                        if (plain.isEmpty()) continue

                        // Matching uses a prefix, ignoring case: "Heading2" gives 2, "Title" must
                        // match exactly to give 1, and "Heading4" gives 0, so it is emitted as a
                        // normal paragraph.
                        val headingLevel = when {
                            styleVal.startsWith("Heading1", ignoreCase = true) ||
                            styleVal.equals("Title",   ignoreCase = true) -> 1
                            styleVal.startsWith("Heading2", ignoreCase = true) -> 2
                            styleVal.startsWith("Heading3", ignoreCase = true) -> 3
                            else -> 0
                        }

                        // Headings keep only plain text, so run formatting and the bullet and RTL
                        // flags are dropped for them.
                        if (headingLevel > 0) {
                            blocks.add(DocxBlock.Heading(headingLevel, plain))
                        } else {
                            blocks.add(DocxBlock.Paragraph(runs, isBullet, isRtl))
                        }
                    }

                    "tbl" -> {
                        // Each cell's text is every t descendant joined in order, so text from a
                        // table nested in a cell is merged into that cell. Rows with no cells are
                        // dropped, and a table left with no rows adds no block.
                        val rows = el.childElementsByLocalName("tr").map { tr ->
                            tr.childElementsByLocalName("tc").map { tc ->
                                tc.allDescendantsByLocalName("t").joinToString("") { it.textContent }.trim()
                            }
                        }.filter { cols -> cols.isNotEmpty() }
                        if (rows.isNotEmpty()) blocks.add(DocxBlock.Table(rows))
                    }
                }
            }

            return DocxDocument(blocks)
        }
    }

    // ── XLSX parsing ─────────────────────────────────────────────────────────

    fun parseXlsx(file: File): SpreadsheetDocument {
        // The shared strings, relationships and workbook parts are each optional, but unlike in
        // parseDocx, a parse failure in any of them is not caught.
        ZipFile(file).use { zip ->
            // 1 — Shared string table
            val sharedStrings = ArrayList<String>()
            // Each si direct child of the root adds exactly one entry, with rich-text pieces
            // concatenated, so list positions match the indices used by "s" cells.
            zip.readEntryBytes("xl/sharedStrings.xml")?.let { bytes ->
                val ssDoc = parseXml(bytes)
                ssDoc.documentElement.childElementsByLocalName("si").forEach { si ->
                    val combined = si.allDescendantsByLocalName("t").joinToString("") { it.textContent }
                    sharedStrings.add(combined)
                }
            }

            // 2 — Workbook rels (maps rIdN -> worksheet part path)
            val relTargets = LinkedHashMap<String, String>()
            zip.readEntryBytes("xl/_rels/workbook.xml.rels")?.let { bytes ->
                val relDoc = parseXml(bytes)
                relDoc.documentElement.allDescendantsByLocalName("Relationship").forEach { rel ->
                    val id     = rel.getAttribute("Id")
                    val target = rel.getAttribute("Target")
                    if (id.isNotBlank() && target.isNotBlank()) {
                        // Both "worksheets/sheet1.xml" and "/xl/worksheets/sheet1.xml" normalise
                        // to "xl/worksheets/sheet1.xml".
                        relTargets[id] = "xl/" + target.trimStart('/').removePrefix("xl/")
                    }
                }
            }

            // 3 — Workbook sheet list
            val sheetSpecs = ArrayList<Pair<String, String>>() // name -> partPath
            zip.readEntryBytes("xl/workbook.xml")?.let { bytes ->
                val wbDoc = parseXml(bytes)
                val wbSheets = wbDoc.documentElement.allDescendantsByLocalName("sheet")
                wbSheets.forEachIndexed { i, sheetEl ->
                    val name    = sheetEl.getAttribute("name").ifBlank { "Sheet ${i + 1}" }
                    // The relationship id is found by local name, so the prefixed r:id attribute
                    // matches; when it is missing, the empty key misses the map and the path falls
                    // back by position.
                    val rId     = sheetEl.attrByLocalName("id") ?: ""
                    // For example, the third sheet with an unknown id falls back to
                    // "xl/worksheets/sheet3.xml".
                    val path    = relTargets[rId] ?: "xl/worksheets/sheet${i + 1}.xml"
                    sheetSpecs.add(name to path)
                }
            }
            // With no workbook part, or no sheet elements in it, a single default sheet path is
            // assumed.
            if (sheetSpecs.isEmpty()) sheetSpecs.add("Sheet 1" to "xl/worksheets/sheet1.xml")

            // 4 — Parse each sheet
            val sheets = sheetSpecs.mapNotNull { (name, path) ->
                val bytes = zip.readEntryBytes(path) ?: return@mapNotNull null
                val sheetDoc = parseXml(bytes)
                val rowElements = sheetDoc.documentElement.allDescendantsByLocalName("row")

                val rowList     = ArrayList<List<String>>()
                var maxCols     = 0

                for (rowEl in rowElements) {
                    val cellMap  = LinkedHashMap<Int, String>()
                    // This is reset for each row; a cell without a reference takes the column
                    // after the previous cell.
                    var nextAutoCol = 0
                    for (cEl in rowEl.childElementsByLocalName("c")) {
                        val ref     = cEl.getAttribute("r")
                        // For example, cells "A1" and "C1" followed by a cell without r give
                        // columns 0, 2 and 3.
                        val colIdx  = if (ref.isNotBlank()) columnIndexFromRef(ref) else nextAutoCol
                        nextAutoCol = colIdx + 1

                        val cellType = cEl.getAttribute("t")
                        // The value depends on t. "s" indexes the shared strings, and a
                        // non-numeric or out-of-range index gives "". "inlineStr" concatenates the
                        // text of the is elements. "b" gives "TRUE" only for the text "1". Any
                        // other type returns the raw v text with no number formatting.
                        val value    = when (cellType) {
                            "s"         -> {
                                val idx = cEl.firstDescendantByLocalName("v")
                                    ?.textContent?.trim()?.toIntOrNull()
                                if (idx != null && idx in sharedStrings.indices) sharedStrings[idx] else ""
                            }
                            "inlineStr" -> cEl.allDescendantsByLocalName("is")
                                .joinToString("") { it.textContent }
                            "b"         -> if (cEl.firstDescendantByLocalName("v")
                                    ?.textContent == "1") "TRUE" else "FALSE"
                            else        -> cEl.firstDescendantByLocalName("v")?.textContent.orEmpty()
                        }
                        // A later cell at the same column overwrites the earlier one.
                        cellMap[colIdx] = value
                        // maxCols is the widest column count over every row of this sheet, and it
                        // is used for padding below.
                        if (colIdx + 1 > maxCols) maxCols = colIdx + 1
                    }
                    // Rows without c elements are skipped, and the r attribute on rows is not
                    // read, so data rows 1 and 5 end up adjacent.
                    if (cellMap.isNotEmpty()) {
                        val rowSize = (cellMap.keys.maxOrNull() ?: 0) + 1
                        // Gaps are filled with empty strings: cells only in columns A and C give
                        // ["a", "", "c"].
                        rowList.add(List(rowSize) { col -> cellMap[col].orEmpty() })
                    }
                }

                // Pad all rows to equal width
                val padded = rowList.map { row ->
                    if (row.size < maxCols) row + List(maxCols - row.size) { "" } else row
                }
                // Every row has exactly maxCols entries here.
                SheetData(name, padded, maxCols)
            }
            return SpreadsheetDocument(sheets)
        }
    }

    /**
     * Converts a spreadsheet cell reference like "B3" to a 0-based column index.
     * "A" -> 0, "B" -> 1, "Z" -> 25, "AA" -> 26, etc.
     */
    internal fun columnIndexFromRef(cellRef: String): Int {
        // The letters form a bijective base-26 number, and reading stops at the first non-letter.
        // For "AB12": A gives 1, B gives 1*26+2=28, the scan stops at '1', and the result is 27.
        var col = 0
        for (ch in cellRef) {
            when {
                ch in 'A'..'Z' -> col = col * 26 + (ch - 'A' + 1)
                ch in 'a'..'z' -> col = col * 26 + (ch - 'a' + 1)
                else           -> break
            }
        }
        // A reference with no leading letters gives col 0, which is coerced to 0, the same as "A".
        return (col - 1).coerceAtLeast(0)
    }

    /**
     * Returns a spreadsheet column label for a 0-based column index.
     * 0 -> "A", 25 -> "Z", 26 -> "AA", etc.
     */
    fun columnLabel(index: Int): String {
        // This is the inverse of columnIndexFromRef. For 27: n=28, rem=1 gives 'B' and n=1; then
        // rem=0 gives 'A', so the result is "AB". An index of -1 gives n=0 and an empty string.
        val sb = StringBuilder()
        var n  = index + 1
        while (n > 0) {
            val rem = (n - 1) % 26
            sb.insert(0, ('A' + rem))
            n = (n - 1) / 26
        }
        return sb.toString()
    }

    // ── CSV parsing ──────────────────────────────────────────────────────────

    /**
     * Parses CSV/TSV files into a [SpreadsheetDocument].
     * Handles quoted fields, embedded delimiters/newlines, and escaped
     * quotes (doubled "") with any delimiter, e.g. a tab for TSV.
     */
    fun parseCsv(file: File, delimiter: Char = ','): SpreadsheetDocument {
        // The whole file is read into memory as UTF-8 before parsing.
        val content = file.readText(Charsets.UTF_8)
        val rows    = ArrayList<List<String>>()
        var i       = 0
        val currentRow = ArrayList<String>()
        val cell       = StringBuilder()
        var inQuotes   = false

        while (i < content.length) {
            val ch = content[i]
            when {
                // Inside quotes, delimiters, CR and newlines are kept as cell text. A doubled
                // quote appends one literal quote and skips the second, and a single quote closes
                // the quoted section.
                inQuotes -> when {
                    ch == '"' -> {
                        if (i + 1 < content.length && content[i + 1] == '"') {
                            cell.append('"'); i++
                        } else {
                            inQuotes = false
                        }
                    }
                    else -> cell.append(ch)
                }
                // A quote opens quoted mode even in the middle of a field: a"b,c"d yields the
                // single field ab,cd.
                ch == '"'      -> inQuotes = true
                ch == delimiter -> {
                    // Trimming applies to the whole cell, including quoted content, so a quoted "
                    // x " becomes "x".
                    currentRow.add(cell.toString().trim()); cell.clear()
                }
                // This only applies outside quotes; a CR inside quotes is appended as text.
                ch == '\r'     -> Unit // swallow CR; treat CRLF as LF
                ch == '\n'     -> {
                    currentRow.add(cell.toString().trim()); cell.clear()
                    // Rows whose cells are all empty, such as a blank line or ",,", are discarded.
                    if (currentRow.any { it.isNotEmpty() }) rows.add(currentRow.toList())
                    currentRow.clear()
                }
                else           -> cell.append(ch)
            }
            i++
        }
        // Flush last cell/row if file does not end with newline
        if (cell.isNotEmpty() || currentRow.isNotEmpty()) {
            // At end of input, text after an unclosed quote also ends up in this final cell.
            currentRow.add(cell.toString().trim())
            if (currentRow.any { it.isNotEmpty() }) rows.add(currentRow.toList())
        }

        // An empty file gives no rows and a width of 0.
        val maxCols = rows.maxOfOrNull { it.size } ?: 0
        val padded  = rows.map { row ->
            if (row.size < maxCols) row + List(maxCols - row.size) { "" } else row
        }
        // The single sheet is named after the file name without its extension.
        return SpreadsheetDocument(listOf(SheetData(file.nameWithoutExtension, padded, maxCols)))
    }

    // ── PPTX parsing ─────────────────────────────────────────────────────────

    /**
     * Parses a PPTX file into a [PptxDocument].
     * Extracts per-slide:
     *  - Title      — first non-empty paragraph text
     *  - Body       — remaining paragraph texts
     *  - Tables     — all table grids (2-D string arrays)
     *  - NotesText  — linked notesSlide text
     *  - Images     — image bytes linked from the slide
     */
    fun parsePptx(file: File): PptxDocument {
        ZipFile(file).use { zip ->
            val slideRegex = Regex("""^ppt/slides/slide(\d+)\.xml$""")
            // Slides are ordered by the number in their part name, compared numerically, so slide2
            // comes before slide10.
            val slideEntries = zip.entries().toList()
                .mapNotNull { entry ->
                    val m = slideRegex.matchEntire(entry.name) ?: return@mapNotNull null
                    val num = m.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                    num to entry.name
                }
                .sortedBy { it.first }

            val slides = ArrayList<SlideData>()
            for ((slideNum, entryPath) in slideEntries) {
                val xmlBytes = zip.readEntryBytes(entryPath)
                // A slide whose part cannot be read still gets a placeholder entry titled by its
                // number.
                if (xmlBytes == null) {
                    slides.add(SlideData(slideNum, "Slide $slideNum", emptyList(), emptyList(), "", emptyList()))
                    continue
                }
                val doc = parseXml(xmlBytes)

                // Slide relationships — used for images & notesSlide
                val relPath     = "ppt/slides/_rels/slide${slideNum}.xml.rels"
                val images      = ArrayList<ByteArray>()
                var notesText   = ""
                // Relationship parsing is wrapped in runCatching, so a bad rels part or notes part
                // loses only the images and notes read so far.
                zip.readEntryBytes(relPath)?.let { relBytes ->
                    runCatching {
                        val relDoc = parseXml(relBytes)
                        for (rel in relDoc.documentElement.allDescendantsByLocalName("Relationship")) {
                            val type    = rel.getAttribute("Type")
                            val target  = rel.getAttribute("Target")
                            // For example, "../media/image1.png" resolves to
                            // "ppt/media/image1.png".
                            val resolved = resolveRelativePptPath("ppt/slides", target)
                            when {
                                type.endsWith("/image") -> zip.readEntryBytes(resolved)?.let { images.add(it) }
                                type.endsWith("/notesSlide") -> {
                                    zip.readEntryBytes(resolved)?.let { nBytes ->
                                        val nDoc = parseXml(nBytes)
                                        // Notes text is every t descendant joined with single
                                        // spaces; if a slide links several notes parts, the last
                                        // one read wins.
                                        notesText = nDoc.documentElement
                                            .allDescendantsByLocalName("t")
                                            .joinToString(" ") { it.textContent }.trim()
                                    }
                                }
                            }
                        }
                    }
                }

                // Tables
                val tables = doc.documentElement
                    .allDescendantsByLocalName("tbl")
                    .map { tbl ->
                        tbl.childElementsByLocalName("tr").map { tr ->
                            tr.childElementsByLocalName("tc").map { tc ->
                                tc.allDescendantsByLocalName("t").joinToString("") { it.textContent }.trim()
                            }
                        }
                    }

                // Text paragraphs
                val paragraphs = ArrayList<String>()
                // Paragraph text comes only from sp shape elements, in document order, with pieces
                // inside a paragraph joined without separators.
                for (sp in doc.documentElement.allDescendantsByLocalName("sp")) {
                    for (p in sp.allDescendantsByLocalName("p")) {
                        val text = p.allDescendantsByLocalName("t")
                            .joinToString("") { it.textContent }.trim()
                        if (text.isNotEmpty()) paragraphs.add(text)
                    }
                }
                // The title is simply the first non-empty paragraph, whatever shape it came from;
                // a slide with no text is titled, for example, "Slide 3".
                val title    = paragraphs.firstOrNull() ?: "Slide $slideNum"
                // The title paragraph is excluded from the body, so a slide with one paragraph has
                // an empty body.
                val bodyText = if (paragraphs.size > 1) paragraphs.drop(1) else emptyList()

                slides.add(SlideData(slideNum, title, bodyText, tables, notesText, images))
            }
            return PptxDocument(slides)
        }
    }

    /**
     * Joins the segments of a relationship target onto [baseDir], skipping
     * empty and "." segments and letting ".." drop the previous segment.
     */
    private fun resolveRelativePptPath(baseDir: String, target: String): String {
        // For example, base "ppt/slides" with target "../media/a.png" gives [ppt, slides], then
        // ".." removes slides, then media and a.png are appended, giving "ppt/media/a.png".
        val parts = baseDir.split('/').toMutableList()
        for (seg in target.split('/')) {
            when (seg) {
                ".."  -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                "."   -> Unit
                ""    -> Unit
                else  -> parts.add(seg)
            }
        }
        // A ".." on an already empty list is ignored, so the result never climbs above the archive
        // root.
        return parts.joinToString("/")
    }
}
