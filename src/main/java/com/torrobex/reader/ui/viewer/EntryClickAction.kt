package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.ArchiveEntryItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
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
        // returns before the open finishes.
        if (entry.isDirectory) currentDir.value = entry.fullPath
        else scope.launch { extractEntryPreview(context, localFile, entry, onOpenUri) }
    }
}
