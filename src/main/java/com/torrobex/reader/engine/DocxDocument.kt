/*
 * Holds blocks in order and flattens them to text, mostly one line per paragraph or table row.
 */
package com.torrobex.reader.engine

data class DocxDocument(
    val blocks: List<DocxBlock>,
) {
    /**
     * Table cells are joined as "a | b". Headings and tables add a blank line after themselves.
     * trim removes the last trailing blank line and any leading whitespace.
     */
    fun toPlainText(): String = buildString {
        blocks.forEach { b ->
            when (b) {
                is DocxBlock.Heading -> { appendLine(b.text); appendLine() }
                is DocxBlock.Paragraph -> { if (b.isBullet) append("• "); appendLine(b.plainText) }
                is DocxBlock.Table -> { b.rows.forEach { appendLine(it.joinToString(" | ")) }; appendLine() }
                is DocxBlock.EmbeddedImage -> appendLine("[Image: ${b.name}]")
            }
        }
    }.trim()
}
