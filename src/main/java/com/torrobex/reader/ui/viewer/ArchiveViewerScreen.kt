/*
 * Shows the contents of an archive file as a browsable directory list on a Compose screen. A
 * LaunchedEffect loads the full entry list on the IO dispatcher into allEntries. visibleEntries is
 * then derived from that list and the directory held in currentDirState. The state object,
 * together with the coroutine scope, context and file, is handed to the path bar and to each entry
 * row, while the top bar shows the title and actions. The body shows a spinner, an error, an empty
 * view or the list, in that order of precedence.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.ArchiveEngine
import com.torrobex.reader.engine.ArchiveEntryItem
import com.torrobex.reader.ui.components.EmptyStateView
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit,
    onOpenUri: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var allEntries by remember { mutableStateOf<List<ArchiveEntryItem>>(emptyList()) }
    // Kept as a state object rather than only a delegate, so the same MutableState can be handed
    // to the path bar and each row. Reading it through currentDir keeps this screen subscribed to
    // its changes.
    val currentDirState = remember { mutableStateOf("") }
    val currentDir by currentDirState
    // Starts true so the first frame shows the spinner instead of an empty-folder view before the
    // listing arrives.
    var isLoading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Reads the archive listing off the main thread whenever the file changes
    LaunchedEffect(localFile.absolutePath) {
        // Both flags are reset for each new file, so an error from an earlier archive does not
        // stay on screen while the next one loads.
        isLoading = true
        errorMsg = null
        runCatching {
            withContext(Dispatchers.IO) {
                ArchiveEngine.listAllEntries(localFile)
            }
        }.onSuccess {
            allEntries = it
            isLoading = false
        }.onFailure {
            // A cancelled listing belongs to a file no longer shown, so it sets nothing.
            if (it is CancellationException) throw it
            // Falls back to fixed text when the exception carries no message, so the error branch
            // still has a reason to show after the resource string.
            errorMsg = it.message ?: "Failed to open archive"
            isLoading = false
        }
    }

    // Recomputed only when the full listing or the current directory changes, not on every
    // recomposition.
    val visibleEntries = remember(allEntries, currentDir) {
        ArchiveEngine.entriesAtPath(allEntries, currentDir)
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { ArchiveViewerTitle(document, allEntries) },
                    navigationIcon = { BackNavigationIcon(onBack) },
                    actions = { ArchiveViewerTopBarActions(scope, context, localFile, document) }
                )
                Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                    ArchiveViewerPathBar(currentDirState)
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters here. While loading, neither a stale error nor an empty list
            // appears. An error hides any entries. The empty view shows only after a successful
            // load that leaves nothing in the current directory.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                errorMsg != null -> Text(
                    text = stringResource(R.string.viewer_error) + "\n" + errorMsg,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.error
                )
                visibleEntries.isEmpty() -> EmptyStateView(stringResource(R.string.empty_folder))
                else -> LazyColumn(
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // fullPath is the stable item key, so it must be unique among the visible
                    // entries, because LazyColumn throws on duplicate keys.
                    items(count = visibleEntries.size, key = { visibleEntries[it].fullPath }) { index ->
                        ArchiveEntryRow(
                            entry = visibleEntries[index],
                            scope = scope,
                            context = context,
                            localFile = localFile,
                            onOpenUri = onOpenUri,
                            currentDir = currentDirState
                        )
                    }
                }
            }
        }
    }
}
