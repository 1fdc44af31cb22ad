package com.torrobex.reader.ui.viewer

/**
 * Maps every item to null, whatever its value.
 */
object ItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
