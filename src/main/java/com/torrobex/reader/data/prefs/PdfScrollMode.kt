/*
 * Lists the two scroll directions, vertical or horizontal, for PDF pages.
 */
package com.torrobex.reader.data.prefs

enum class PdfScrollMode {
    VERTICAL,
    HORIZONTAL
}
