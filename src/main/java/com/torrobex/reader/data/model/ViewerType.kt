package com.torrobex.reader.data.model

/** Maps a document type to an appropriate viewer. */
enum class ViewerType {
    /**
     * Reordering these entries changes their ordinal values.
     */
    PDF,
    DOCX,
    SPREADSHEET,
    PPTX,
    TEXT_CODE,
    IMAGE,
    MEDIA,
    ARCHIVE,
    FALLBACK_HEX
}
