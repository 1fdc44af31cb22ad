package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torrobex.reader.engine.ArchiveEntryItem
import com.torrobex.reader.engine.FileTypeDetector
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * One entry of the listing as a card: a tap on a folder enters it, a tap on a file extracts and
 * opens it (see [EntryClickAction]).
 */
@Composable
internal fun ArchiveEntryRow(
    entry: ArchiveEntryItem,
    scope: CoroutineScope,
    context: Context,
    localFile: File,
    onOpenUri: (String) -> Unit,
    currentDir: MutableState<String>
) {
    // Folders get no detected type; the badge then draws the folder look.
    val detected = if (entry.isDirectory) null else FileTypeDetector.detect(entry.displayName)
    Card(
        onClick = EntryClickAction(entry, scope, currentDir, context, localFile, onOpenUri),
        modifier = Modifier.fillMaxWidth()
    ) {
        with(ArchiveEntryContent(detected, entry)) { Content() }
    }
}
