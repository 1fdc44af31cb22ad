package com.torrobex.reader.data.model

/**
 * A single file (or folder) from the device.
 * @param uriString  URI string of the item
 * @param name       Display name
 * @param extension  File extension
 * @param mimeType   MIME type
 * @param category   Broad category
 * @param viewerType Which viewer to launch
 * @param sizeBytes  File size in bytes
 * @param lastModified Epoch ms
 * @param path       Path of the item
 * @param isFavorite Pinned by user
 * @param lastOpenedAt Epoch ms of last open
 * @param lastPage   Last viewed page
 * @param totalPages Total pages, 0 if unknown
 * @param isDirectory True for folder entries
 */
data class DocumentItem(
    val uriString: String,
    val name: String,
    val extension: String,
    val mimeType: String,
    val category: FileCategory,
    val viewerType: ViewerType,
    val sizeBytes: Long,
    val lastModified: Long,
    val path: String = "",
    val isFavorite: Boolean = false,
    val lastOpenedAt: Long = 0L,
    val lastPage: Int = 0,
    val totalPages: Int = 0,
    val isDirectory: Boolean = false
) {
    /**
     * lastPage is zero-based, so lastPage 4 of 10 pages gives 0.5. The clamp keeps a stale
     * lastPage past totalPages at 1. A totalPages of 0 (unknown) yields 0 rather than dividing by
     * zero.
     */
    val progressFraction: Float
        get() = if (totalPages > 0)
            ((lastPage + 1).toFloat() / totalPages).coerceIn(0f, 1f)
        else 0f
}
