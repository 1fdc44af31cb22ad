/*
 * Named page sizes, with width and height in points of 1/72 inch.
 */
package com.torrobex.reader.engine

enum class PdfPagePreset(val widthPt: Int, val heightPt: Int) {
    A4(595, 842),
    LETTER(612, 792),
    FIT_IMAGE(0, 0)
}
