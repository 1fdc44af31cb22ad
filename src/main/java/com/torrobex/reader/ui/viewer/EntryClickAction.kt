package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.ArchiveEntryItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EntryClickAction(
    private val entry: ArchiveEntryItem,
    private val scope: CoroutineScope,
    private val currentDir: MutableState<String>,
    private val context: Context,
    private val localFile: File,
    private val onOpenUri: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Directories only change the shown path; files open in a launched coroutine, so invoke
        // returns before the open finishes. It runs on the main dispatcher, as opening navigates.
        if (entry.isDirectory) currentDir.value = entry.fullPath
        else scope.launch(Dispatchers.Main) { extractEntryPreview(context, localFile, entry, onOpenUri) }
    }
}
