/*
 * Extracts one archive entry into a viewer cache folder on the IO dispatcher, then passes the
 * extracted file's file URI string to the callback, or shows the failure's message in a short
 * toast.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.torrobex.reader.engine.ArchiveEngine
import com.torrobex.reader.engine.ArchiveEntryItem
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extractEntryPreview(
    context: Context,
    localFile: File,
    entry: ArchiveEntryItem,
    onOpenUri: (String) -> Unit,
) {
    runCatching {
        // Every entry opened this way goes into the same zip_open folder under the viewer cache.
        val outDir = File(FileUtils.getViewerCacheDir(context), "zip_open")
        withContext(Dispatchers.IO) {
            ArchiveEngine.extractSingleEntry(localFile, entry.fullPath, outDir)
        }
    }.onSuccess { file ->
        onOpenUri(Uri.fromFile(file).toString())
    }.onFailure {
        Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
