/*
 * Turns a lazy-list index into a content type by applying contentType to items[index].
 */
package com.torrobex.reader.ui.viewer

class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
