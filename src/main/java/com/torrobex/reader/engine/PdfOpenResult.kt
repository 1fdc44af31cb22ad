/*
 * Lists the outcomes of opening a PDF; only Success carries an engine, and only PasswordRequired
 * has no message.
 */
package com.torrobex.reader.engine

sealed interface PdfOpenResult {
    data class Success(val engine: PdfDocumentEngine) : PdfOpenResult
    data object PasswordRequired : PdfOpenResult
    data class WrongPassword(val message: String) : PdfOpenResult
    data class Error(val message: String) : PdfOpenResult
}
