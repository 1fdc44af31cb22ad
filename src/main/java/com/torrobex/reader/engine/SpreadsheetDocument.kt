package com.torrobex.reader.engine

/**
 * Parsed content models for non-PDF engines.
 */
data class SpreadsheetDocument(val sheets: List<SheetData>)
