/*
 * Room access for both tables. Flow queries emit again whenever their table changes, while suspend
 * calls read or write single rows keyed by URI. A document appears in the recent list only after
 * updateReadingProgress sets lastOpenedAt above 0, so upsertDocument with the default of 0 keeps
 * it out.
 */
package com.torrobex.reader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {

    // ── Recently opened (filtered by lastOpenedAt > 0) ─────────────────────
    @Query("SELECT * FROM documents WHERE lastOpenedAt > 0 ORDER BY lastOpenedAt DESC LIMIT 30")
    fun observeRecentDocuments(): Flow<List<DocumentEntity>>

    // ── Favorites ──────────────────────────────────────────────────────────
    @Query("SELECT * FROM documents WHERE isFavorite = 1 ORDER BY name ASC")
    fun observeFavoriteDocuments(): Flow<List<DocumentEntity>>

    // ── All tracked ────────────────────────────────────────────────────────
    @Query("SELECT * FROM documents ORDER BY name ASC")
    fun observeAllTrackedDocuments(): Flow<List<DocumentEntity>>

    // ── CRUD ──────────────────────────────────────────────────────────────
    @Query("SELECT * FROM documents WHERE uriString = :uri LIMIT 1")
    suspend fun getDocument(uri: String): DocumentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDocument(doc: DocumentEntity)

    /**
     * Update statements change nothing when the URI is not stored yet, so the document must be
     * upserted first.
     */
    @Query("UPDATE documents SET isFavorite = :isFavorite WHERE uriString = :uri")
    suspend fun updateFavorite(uri: String, isFavorite: Boolean)

    @Query("UPDATE documents SET lastOpenedAt = :openedAt, lastPage = :lastPage, totalPages = :totalPages WHERE uriString = :uri")
    suspend fun updateReadingProgress(uri: String, lastPage: Int, totalPages: Int, openedAt: Long)

    /**
     * Bookmarks that point at this URI keep their rows.
     */
    @Query("DELETE FROM documents WHERE uriString = :uri")
    suspend fun deleteDocumentRecord(uri: String)

    // ── Bookmarks ─────────────────────────────────────────────────────────
    @Query("SELECT * FROM bookmarks ORDER BY documentName ASC, pageIndex ASC")
    fun observeAllBookmarks(): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks WHERE documentUri = :documentUri ORDER BY pageIndex ASC")
    fun observeBookmarksForDocument(documentUri: String): Flow<List<BookmarkEntity>>

    /**
     * Returns the row id. An id of 0 makes Room generate a fresh one, so REPLACE only applies when
     * an existing id is passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(bookmark: BookmarkEntity): Long

    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteBookmarkById(id: Long)

    /**
     * Removes every bookmark on that page, however many there are.
     */
    @Query("DELETE FROM bookmarks WHERE documentUri = :documentUri AND pageIndex = :pageIndex")
    suspend fun deleteBookmarkAtPage(documentUri: String, pageIndex: Int)
}
