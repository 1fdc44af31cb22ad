/*
 * Key or type function that ignores its argument and always returns null.
 */
package com.torrobex.reader.ui.viewer

object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
