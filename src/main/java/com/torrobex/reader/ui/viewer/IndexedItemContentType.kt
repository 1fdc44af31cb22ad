package com.torrobex.reader.ui.viewer

// Content type is always null; the item is still looked up by index.
private data class IndexedItemContentType(
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index is still read, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
