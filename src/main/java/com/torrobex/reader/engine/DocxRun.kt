/*
 * One span of text with formatting flags, each defaulting to false.
 */
package com.torrobex.reader.engine

data class DocxRun(
    val text: String,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val isUnderline: Boolean = false,
)
