package com.torrobex.reader.ui.viewer

/**
 * Declaration order fixes ordinals; reordering changes any ordinal- or values()-based use.
 */
private enum class PdfReadingMode {
    NORMAL,
    NIGHT,
    SEPIA
}
