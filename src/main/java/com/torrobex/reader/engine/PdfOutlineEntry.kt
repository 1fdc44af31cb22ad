/*
 * One PDF outline entry: its title, target page index and nesting level.
 */
package com.torrobex.reader.engine

data class PdfOutlineEntry(
    val title: String,
    val pageIndex: Int,
    val level: Int
)
