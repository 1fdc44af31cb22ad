/*
 * Lists the three reading modes: normal, night and sepia.
 */
package com.torrobex.reader.ui.viewer

internal enum class PdfReadingMode {
    NORMAL,
    NIGHT,
    SEPIA
}
