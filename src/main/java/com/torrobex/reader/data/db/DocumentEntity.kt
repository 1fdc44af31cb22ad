/*
 * Row for one tracked file, keyed by its URI string. The defaulted fields hold favorite and
 * reading state, and a lastOpenedAt of 0 keeps the row out of the recent list.
 */
package com.torrobex.reader.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "documents")
data class DocumentEntity(
    @PrimaryKey val uriString: String,
    val name: String,
    val extension: String,
    val mimeType: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val isFavorite: Boolean = false,
    val lastOpenedAt: Long  = 0L,
    val lastPage: Int       = 0,
    val totalPages: Int     = 0
)
