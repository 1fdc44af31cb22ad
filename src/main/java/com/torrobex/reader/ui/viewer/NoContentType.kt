/*
 * A content-type function that ignores its item and always returns null.
 */
package com.torrobex.reader.ui.viewer

object NoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
