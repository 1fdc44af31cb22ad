/*
 * Finds readable files on the device and turns them into DocumentItem lists, and also lists,
 * sorts, renames and deletes single entries. scanAllDeviceFiles walks the app's own folders first.
 * It then either walks public storage roots, when hasFullStorageAccess is true, or falls back to
 * queryMediaStore. Both paths share one seen set, so a file reached twice is added once.
 * listDirectory builds items for one folder, subfolders included, and sortItems orders such a list
 * with folders first. The suspend functions move their blocking file and resolver work onto
 * Dispatchers.IO.
 */
package com.torrobex.reader.data.repository

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.data.model.SortOption
import com.torrobex.reader.data.model.ViewerType
import com.torrobex.reader.engine.FileTypeDetector
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device-wide file discovery into the [DocumentItem] model.
 */
class FileRepository(private val context: Context) {

    /**
     * On Android 11 and later, broad access means the all-files access grant; earlier versions
     * check the READ_EXTERNAL_STORAGE runtime permission instead.
     */
    fun hasFullStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

    suspend fun scanAllDeviceFiles(): List<DocumentItem> = withContext(Dispatchers.IO) {
        // Keys are canonical file paths from addFile, or MediaStore DATA paths or "media_<id>"
        // from queryMediaStore.
        val seen = HashSet<String>()
        val out = mutableListOf<DocumentItem>()

        // TorroBex app output folder.
        val torrobexDir = FileUtils.getTorroBexOutputDir(context)
        // These app folders are walked without the MAX_FILES check, but their items still count
        // toward both caps applied later.
        if (torrobexDir.exists()) {
            // maxDepth counts the folder itself as depth 0, so files up to four levels below it
            // are visited.
            torrobexDir.walkTopDown().maxDepth(4).forEach { f -> addFile(f, seen, out) }
        }

        // App-specific Documents.
        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { dir ->
            if (dir.exists()) dir.walkTopDown().maxDepth(4).forEach { f -> addFile(f, seen, out) }
        }

        if (hasFullStorageAccess()) {
            // Typical user-facing roots. Broad scan can be large; cap per dir depth.
            val roots = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Environment.getExternalStorageDirectory()
            ).distinctBy { it.absolutePath }

            // Avoid scanning system noise.
            val blockedNames = setOf("Android", ".thumbnails", ".cache", ".trash")

            // The storage root contains the named folders, so their files are met again; seen
            // drops the repeats. Because the named folders come first, deep files in them are
            // found before the shallower root walk.
            roots.forEach { root ->
                if (!root.exists() || !root.canRead()) return@forEach
                // With root allowed 3 levels and named folders 5, a file at Download/a/b/c/d/x.pdf
                // sits at depth 5 from Download and is found there, but would be at depth 6 from
                // the root.
                val maxDepth = if (root == Environment.getExternalStorageDirectory()) 3 else 5
                // An exception abandons only the rest of this root; items already added stay, and
                // the remaining roots are still walked.
                runCatching {
                    // onEnter prunes hidden and blocked directories together with their whole
                    // subtrees. Once out reaches MAX_FILES the walk continues, but nothing more is
                    // added.
                    root.walkTopDown()
                        .maxDepth(maxDepth)
                        .onEnter { dir -> !dir.name.startsWith(".") && dir.name !in blockedNames }
                        .forEach { f ->
                            if (out.size < MAX_FILES) addFile(f, seen, out)
                        }
                }
            }
        } else {
            // No broad storage permission: fall back to MediaStore for media categories.
            queryMediaStore(seen, out)
        }

        // Both paths store lastModified in milliseconds, so file and MediaStore items interleave
        // correctly, newest first.
        out.sortedByDescending { it.lastModified }
    }

    /**
     * Adds f to out only if it is a readable, non-hidden regular file not already in seen whose
     * type is worth showing.
     */
    private fun addFile(f: File, seen: HashSet<String>, out: MutableList<DocumentItem>) {
        if (!f.isFile) return
        if (!f.canRead()) return
        if (f.name.startsWith(".")) return
        // canonicalPath resolves symlinks and ".." so one file reached through different paths
        // gives one key; if it throws, the absolute path is used.
        val key = runCatching { f.canonicalPath }.getOrElse { f.absolutePath }
        if (!seen.add(key)) return
        // Detection here uses only the file name.
        val meta = FileTypeDetector.detect(f.name)
        // Skip completely unknown formats to keep list meaningful.
        if (meta.category == FileCategory.OTHER &&
            meta.extension !in FileTypeDetector.supportedDocumentExtensions
        ) {
            // A file of category OTHER is kept only when its extension is in the supported
            // document list.
            return
        }
        out.add(
            DocumentItem(
                uriString = f.toUri().toString(),
                name = f.name,
                extension = meta.extension,
                mimeType = meta.mimeType,
                category = meta.category,
                viewerType = meta.viewerType,
                sizeBytes = f.length(),
                lastModified = f.lastModified(),
                path = f.absolutePath
            )
        )
    }

    @Suppress("QueryPermissionsNeeded")
    private fun queryMediaStore(seen: MutableSet<String>, out: MutableList<DocumentItem>) {
        // Android 10 and later name the external volume through the constant; older versions use
        // the literal volume name.
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Files.getContentUri("external")
        }

        // DATA is read for a readable path and a dedupe key that can match file-walk keys.
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            @Suppress("DEPRECATION") MediaStore.Files.FileColumns.DATA
        )

        // Newest rows come first, so the 1500 cap keeps the most recent media.
        val sort = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        runCatching {
            // Rows with size 0 are excluded by the selection. A failed query, or a missing _ID
            // column from getColumnIndexOrThrow, is swallowed by runCatching and adds nothing.
            context.contentResolver.query(collection, projection, "${MediaStore.Files.FileColumns.SIZE} > 0", null, sort)
                ?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    // getColumnIndex returns -1 for an absent column, which is why each read below
                    // checks for a non-negative index.
                    val nameCol = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val mimeCol = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
                    val sizeCol = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                    val dateCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                    @Suppress("DEPRECATION")
                    val dataCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)

                    // The cap counts items already in out; with 200 items from the app folders, at
                    // most 1300 rows are added here.
                    while (c.moveToNext() && out.size < 1500) {
                        val id = c.getLong(idCol)
                        // orEmpty turns a null DATA value into an empty string.
                        val data = if (dataCol >= 0) c.getString(dataCol).orEmpty() else ""
                        // Falls back from the display name to the last DATA segment, for example
                        // "/storage/x/report.pdf" gives "report.pdf". If both are blank, the row
                        // is skipped.
                        val name =
                            (if (nameCol >= 0) c.getString(nameCol) else null)
                                ?.takeIf { it.isNotBlank() }
                                ?: data.substringAfterLast('/').takeIf { it.isNotBlank() }
                                ?: continue

                        if (name.startsWith(".")) continue
                        val mime = if (mimeCol >= 0) c.getString(mimeCol) else null
                        // The MIME type helps detection here, and every OTHER result is dropped,
                        // with no supported-extension exception as in addFile.
                        val meta = FileTypeDetector.detect(name, mime)
                        // Keep MediaStore results meaningful.
                        if (meta.category == FileCategory.OTHER) continue

                        // Rows without a path dedupe by id only among MediaStore rows.
                        val key = if (data.isNotBlank()) data else "media_$id"
                        if (!seen.add(key)) continue

                        val uri = ContentUris.withAppendedId(collection, id)
                        val size = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                        // DATE_MODIFIED is in seconds and is multiplied by 1000 below; 5 becomes
                        // 5000 ms.
                        val modifiedSec = if (dateCol >= 0) c.getLong(dateCol) else 0L
                        out.add(
                            DocumentItem(
                                uriString = uri.toString(),
                                name = name,
                                extension = meta.extension,
                                mimeType = meta.mimeType,
                                category = meta.category,
                                viewerType = meta.viewerType,
                                sizeBytes = size,
                                lastModified = modifiedSec * 1000L,
                                path = data.ifBlank { uri.toString() }
                            )
                        )
                    }
                }
        }
    }

    /**
     * Returns an empty list for a missing, non-directory or unreadable dir. Hidden entries are
     * dropped, but unknown file types are kept, unlike in the scan.
     */
    suspend fun listDirectory(dir: File): List<DocumentItem> = withContext(Dispatchers.IO) {
        if (!dir.exists() || !dir.isDirectory || !dir.canRead()) return@withContext emptyList()
        dir.listFiles()?.filter { !it.name.startsWith(".") }?.map { f ->
            if (f.isDirectory) {
                // For folders, sizeBytes holds the child count, hidden entries included, not
                // bytes; it is 0 when listing fails.
                val childCount = f.listFiles()?.size?.toLong() ?: 0L
                DocumentItem(
                    uriString = f.toUri().toString(),
                    name = f.name,
                    extension = "",
                    mimeType = "inode/directory",
                    category = FileCategory.OTHER,
                    viewerType = ViewerType.FALLBACK_HEX,
                    sizeBytes = childCount,
                    lastModified = f.lastModified(),
                    path = f.absolutePath,
                    isDirectory = true
                )
            } else {
                // A file of any detected category, OTHER included, gets an item here.
                val meta = FileTypeDetector.detect(f.name)
                DocumentItem(
                    uriString = f.toUri().toString(),
                    name = f.name,
                    extension = meta.extension,
                    mimeType = meta.mimeType,
                    category = meta.category,
                    viewerType = meta.viewerType,
                    sizeBytes = f.length(),
                    lastModified = f.lastModified(),
                    path = f.absolutePath
                )
            }
        } ?: emptyList()
    }

    /**
     * Folders always come first, sorted by case-insensitive name whatever the option; the option
     * orders only files. Kotlin's sorts are stable, so ties keep their input order.
     */
    fun sortItems(items: List<DocumentItem>, option: SortOption): List<DocumentItem> {
        val dirs = items.filter { it.isDirectory }.sortedBy { it.name.lowercase() }
        val files = items.filter { !it.isDirectory }
        val sortedFiles = when (option) {
            SortOption.DATE_DESC -> files.sortedByDescending { it.lastModified }
            SortOption.DATE_ASC -> files.sortedBy { it.lastModified }
            SortOption.NAME_ASC -> files.sortedBy { it.name.lowercase() }
            SortOption.NAME_DESC -> files.sortedByDescending { it.name.lowercase() }
            SortOption.SIZE_DESC -> files.sortedByDescending { it.sizeBytes }
            SortOption.SIZE_ASC -> files.sortedBy { it.sizeBytes }
        }
        return dirs + sortedFiles
    }

    suspend fun renameFile(item: DocumentItem, newName: String): File? = withContext(Dispatchers.IO) {
        val trimmed = newName.trim()
        // A blank item path means there is no file to rename.
        if (trimmed.isEmpty() || item.path.isBlank()) return@withContext null
        val src = File(item.path)
        if (!src.exists()) return@withContext null
        // The new name stays in the same parent directory. A failed rename returns null, and so
        // does a name that another file there already has, which would be replaced; a change of
        // letter case alone may find the file itself on a case-insensitive volume, so it goes on.
        val dst = File(src.parentFile, trimmed)
        if (dst.exists() && !trimmed.equals(src.name, ignoreCase = true)) return@withContext null
        // Returns the new File so the caller can rebuild the item; renameTo reports failure as
        // false.
        if (src.renameTo(dst)) dst else null
    }

    suspend fun deleteFile(item: DocumentItem): Boolean = withContext(Dispatchers.IO) {
        if (item.path.isNotBlank()) {
            val src = File(item.path)
            // When the file exists, the result of delete is returned, with no resolver fallback.
            if (src.exists()) return@withContext src.delete()
        }
        // If not file-backed, try ContentResolver delete (best-effort).
        runCatching {
            // Items from MediaStore reach this point through their content URI. Parse or
            // permission errors yield false, and so does a delete that removes no rows.
            val uri = Uri.parse(item.uriString)
            context.contentResolver.delete(uri, null, null) > 0
        }.getOrElse { false }
    }

    private companion object {
        /**
         * Limits only the broad filesystem walk.
         */
        const val MAX_FILES = 2500
    }
}
