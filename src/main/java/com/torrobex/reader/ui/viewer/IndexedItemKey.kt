/*
 * Turns a key function taking index and item into one taking only the index; an index outside
 * items throws.
 */
package com.torrobex.reader.ui.viewer

private data class IndexedItemKey(
    val key: (index: Int, item: Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
