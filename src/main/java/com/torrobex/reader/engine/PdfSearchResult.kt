/*
 * Describes search hits on one page: its index, a text snippet and a match count.
 */
package com.torrobex.reader.engine

data class PdfSearchResult(
    val pageIndex: Int,
    val snippet: String,
    val matchCount: Int
)
