/*
 * One slide's index, title, text lines, tables as rows of cells, notes and raw image bytes.
 */
package com.torrobex.reader.engine

data class SlideData(
    val index: Int,
    val title: String,
    val bodyLines: List<String>,
    val tables: List<List<List<String>>>,
    val notes: String,
    val images: List<ByteArray>
)
