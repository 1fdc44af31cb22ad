/*
 * Supplies three top bar actions for an archive being viewed: extracting all entries into the
 * app's output folder, opening the local copy in another app as a ZIP, and sharing the original
 * document. Coroutine work is launched in the scope the caller passes in. Extraction itself runs
 * on the IO dispatcher, and its outcome is reported as a toast.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.ArchiveEngine
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RowScope.ArchiveViewerTopBarActions(
    scope: CoroutineScope,
    context: Context,
    localFile: File,
    document: DocumentItem,
) {
    // On the main dispatcher, so the toast that follows the extraction has its looper.
    IconButton(onClick = { scope.launch(Dispatchers.Main) { extractAllEntries(context, localFile) } }) {
        Icon(Icons.Rounded.Unarchive, stringResource(R.string.archive_extract_all))
    }
    // The work is launched in the passed scope, although the external open call itself does not
    // suspend.
    IconButton(onClick = { openExtracted(scope, context, localFile) }) {
        Icon(Icons.Rounded.OpenInNew, null)
    }
    IconButton(onClick = { shareDocument(context, document) }) {
        Icon(Icons.Rounded.Share, null)
    }
}

private fun openExtracted(scope: CoroutineScope, context: Context, localFile: File) {
    scope.launch { openArchiveExternally(context, localFile) }
}

private fun shareDocument(context: Context, document: DocumentItem) {
    // Shares the document's own uri, mime type and name rather than the local file copy.
    FileUtils.shareFile(context, document.uriString, document.mimeType, document.name)
}

/** Hands the local copy to another app that opens ZIP archives. */
private fun openArchiveExternally(context: Context, localFile: File) {
    // The MIME type is fixed to application/zip for every file passed here.
    FileUtils.openExternal(context, Uri.fromFile(localFile).toString(), "application/zip", localFile.name)
}

/**
 * Extracts every entry, folders kept, into a folder named after the archive in the app's output
 * folder, then says where; a failure shows its message.
 */
private suspend fun extractAllEntries(context: Context, localFile: File) {
    runCatching {
        // The folder name drops only the last extension, so book.tar.zip gives a book.tar folder
        // inside the output folder.
        val dest = File(FileUtils.getTorroBexOutputDir(context), localFile.nameWithoutExtension)
        withContext(Dispatchers.IO) { ArchiveEngine.extractAll(localFile, dest) }
        // Returning dest lets onSuccess show its absolute path.
        dest
    }.onSuccess {
        Toast.makeText(context, context.getString(R.string.archive_extracted_to, it.absolutePath), Toast.LENGTH_LONG).show()
    }.onFailure {
        // Falls back to the literal Error when the exception carries no message.
        Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
