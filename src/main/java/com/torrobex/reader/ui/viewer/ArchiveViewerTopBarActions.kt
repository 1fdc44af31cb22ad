package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.ArchiveViewerTopBarActions(
    scope: CoroutineScope,
    context: Context,
    localFile: File,
    document: DocumentItem,
) {
    // Opening works on the extracted local copy, while sharing below uses the document's own URI,
    // name and MIME type.
    IconButton(onClick = { openExtracted(scope, context, localFile) }) {
        Icon(Icons.Rounded.OpenInNew, null)
    }
    IconButton(onClick = { shareDocument(context, document) }) {
        Icon(Icons.Rounded.Share, null)
    }
}

/**
 * The work is launched in the caller's scope, so the click handler returns at once and the job
 * ends when that scope is cancelled.
 */
private fun openExtracted(scope: CoroutineScope, context: Context, localFile: File) {
    scope.launch { openArchiveExternally(context, localFile) }
}

private fun shareDocument(context: Context, document: DocumentItem) {
    FileUtils.shareFile(context, document.uriString, document.mimeType, document.name)
}
