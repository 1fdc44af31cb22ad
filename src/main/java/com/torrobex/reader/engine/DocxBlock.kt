/*
 * Closed set of block-level content variants that a DOCX body is modeled as, each handled
 * exhaustively by when.
 */
package com.torrobex.reader.engine

sealed interface DocxBlock {
    data class Heading(val level: Int, val text: String) : DocxBlock
    data class Paragraph(val runs: List<DocxRun>, val isBullet: Boolean = false, val isRtl: Boolean = false) : DocxBlock {
        /**
         * Joins run texts with no separator and drops their bold, italic and underline flags.
         */
        val plainText: String get() = runs.joinToString("") { it.text }
    }
    data class Table(val rows: List<List<String>>) : DocxBlock
    data class EmbeddedImage(val name: String, val bytes: ByteArray) : DocxBlock
}
