/*
 * Value object for one archive entry: path, display name, directory flag and sizes.
 */
package com.torrobex.reader.engine

data class ArchiveEntryItem(
    val fullPath: String,
    val displayName: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val compressedSizeBytes: Long,
)
