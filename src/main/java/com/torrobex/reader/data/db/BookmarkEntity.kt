/*
 * Row for one page bookmark. It is linked to its document only by the URI string, which is indexed
 * for per-document queries and deletes.
 */
package com.torrobex.reader.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "bookmarks",
    indices = [Index("documentUri")]
)
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val documentUri: String,
    val documentName: String,
    val pageIndex: Int,
    val note: String      = "",
    val createdAt: Long   = System.currentTimeMillis()
)
