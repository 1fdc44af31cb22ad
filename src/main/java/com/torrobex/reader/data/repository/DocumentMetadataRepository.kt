/*
 * Keeps document and bookmark records through the DAO, so callers use DocumentItem while the
 * database stores DocumentEntity and BookmarkEntity rows. Observed lists are turned into domain
 * items as each DAO flow emits, and writes go straight to the DAO. Opening a file and toggling a
 * favorite both read any existing row first, so a later upsert does not lose the state stored
 * there.
 */
package com.torrobex.reader.data.repository

import com.torrobex.reader.data.db.BookmarkEntity
import com.torrobex.reader.data.db.DocumentDao
import com.torrobex.reader.data.db.DocumentEntity
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.FileTypeDetector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DocumentMetadataRepository(private val dao: DocumentDao) {

    val recentDocuments: Flow<List<DocumentItem>> =
        dao.observeRecentDocuments().map { list -> list.map { it.toDomain() } }

    val favoriteDocuments: Flow<List<DocumentItem>> =
        dao.observeFavoriteDocuments().map { list -> list.map { it.toDomain() } }

    /**
     * Keyed by uriString; if two rows shared a URI, associateBy keeps the last one in list order.
     */
    val trackedDocumentsMap: Flow<Map<String, DocumentEntity>> =
        dao.observeAllTrackedDocuments().map { list -> list.associateBy { it.uriString } }

    val allBookmarks: Flow<List<BookmarkEntity>> = dao.observeAllBookmarks()

    // Keeps the stored favorite flag and last page if the document is already tracked.
    suspend fun recordFileOpened(item: DocumentItem, totalPages: Int = item.totalPages) {
        // Read before the upsert because the upsert replaces the whole row, so stored values must
        // be carried into the new entity.
        val existing = dao.getDocument(item.uriString)
        // totalPages from the caller wins only when positive: passing 0 with 120 stored keeps 120,
        // and with no stored row gives 0.
        dao.upsertDocument(
            DocumentEntity(
                uriString = item.uriString,
                name = item.name,
                extension = item.extension,
                mimeType = item.mimeType,
                path = item.path,
                sizeBytes = item.sizeBytes,
                lastModified = item.lastModified,
                isFavorite = existing?.isFavorite ?: item.isFavorite,
                lastOpenedAt = System.currentTimeMillis(),
                lastPage = existing?.lastPage ?: item.lastPage,
                totalPages = if (totalPages > 0) totalPages else existing?.totalPages ?: 0,
            )
        )
    }

    suspend fun updateReadingProgress(uriString: String, lastPage: Int, totalPages: Int) {
        // The current time is sent along with the page values, so each progress update also stamps
        // a time.
        dao.updateReadingProgress(uriString, lastPage, totalPages, System.currentTimeMillis())
    }

    suspend fun toggleFavorite(item: DocumentItem): Boolean {
        val existing = dao.getDocument(item.uriString)
        // The stored flag wins over the item's flag when tracked; an untracked item with
        // isFavorite false is inserted as true and true is returned.
        val newFav = !(existing?.isFavorite ?: item.isFavorite)
        // For a tracked row only the flag is written, leaving its pages and open time as stored.
        if (existing != null) dao.updateFavorite(item.uriString, newFav)
        else dao.upsertDocument(
            DocumentEntity(
                uriString = item.uriString,
                name = item.name,
                extension = item.extension,
                mimeType = item.mimeType,
                path = item.path,
                sizeBytes = item.sizeBytes,
                lastModified = item.lastModified,
                isFavorite = newFav,
                lastOpenedAt = item.lastOpenedAt,
                lastPage = item.lastPage,
                totalPages = item.totalPages,
            )
        )
        return newFav
    }

    suspend fun removeRecord(uriString: String) {
        dao.deleteDocumentRecord(uriString)
    }

    fun bookmarksForDocument(uriString: String): Flow<List<BookmarkEntity>> =
        dao.observeBookmarksForDocument(uriString)

    suspend fun getTrackedDocument(uriString: String): DocumentEntity? = dao.getDocument(uriString)

    suspend fun addBookmark(documentUri: String, documentName: String, pageIndex: Int, note: String) {
        // The note is trimmed before it is stored, so surrounding whitespace never reaches the
        // database.
        dao.insertBookmark(
            BookmarkEntity(
                documentUri = documentUri,
                documentName = documentName,
                pageIndex = pageIndex,
                note = note.trim(),
            )
        )
    }

    suspend fun deleteBookmark(id: Long) {
        dao.deleteBookmarkById(id)
    }

    suspend fun deleteBookmarkAtPage(documentUri: String, pageIndex: Int) {
        dao.deleteBookmarkAtPage(documentUri, pageIndex)
    }

    private fun DocumentEntity.toDomain(): DocumentItem {
        // extension and mimeType come from the detector result rather than the stored columns, so
        // items reflect the current detection for the stored name and MIME type.
        val type = FileTypeDetector.detect(name, mimeType)
        return DocumentItem(
            uriString = uriString,
            name = name,
            extension = type.extension,
            mimeType = type.mimeType,
            category = type.category,
            viewerType = type.viewerType,
            sizeBytes = sizeBytes,
            lastModified = lastModified,
            path = path,
            isFavorite = isFavorite,
            lastOpenedAt = lastOpenedAt,
            lastPage = lastPage,
            totalPages = totalPages,
        )
    }
}
