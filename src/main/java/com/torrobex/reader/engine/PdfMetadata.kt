/*
 * Holds basic PDF details; every field has a default value.
 */
package com.torrobex.reader.engine

data class PdfMetadata(
    val title: String = "",
    val author: String = "",
    val creator: String = "",
    val pageCount: Int = 0,
    val isEncrypted: Boolean = false
)
