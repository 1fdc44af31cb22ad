/*
 * Turns a URI string into a local file plus document metadata, then shows the viewer that matches
 * the document's viewer type. A LaunchedEffect keyed on the URI resolves the document, fills in a
 * missing size, records the open and stores the results in Compose state. Until both the document
 * and the file are present, the screen shows a loading or error scaffold. After that it hands off
 * to one per-format viewer screen.
 */
package com.torrobex.reader.ui.viewer

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.ViewerType
import com.torrobex.reader.util.FileUtils
import java.io.File

/**
 * Top-level router that opens the correct canvas for a given file URI.
 *
 * Resolves the URI into a local file, records the
 * "file opened" metric, then dispatches on [ViewerType] to the appropriate per-format viewer.
 *
 * @param uriString the document's URI as a string (used as a stable [androidx.compose.runtime.remember] key).
 * @param initialPage optional page index passed through to the PDF viewer.
 * @param onBack pops back to the library / previous screen.
 * @param onOpenNestedUri opens a nested URI from within a viewer.
 */
@Composable
fun UniversalViewerScreen(
    uriString: String,
    initialPage: Int = 0,
    onBack: () -> Unit,
    onOpenNestedUri: (String) -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as TorroBexApp

    // All three states are remembered with uriString as the key, so a new URI starts with empty
    // values instead of showing the previous document.
    var resolvedDoc by remember(uriString) { mutableStateOf<DocumentItem?>(null) }
    var localFile by remember(uriString) { mutableStateOf<File?>(null) }
    var errorMsg by remember(uriString) { mutableStateOf<String?>(null) }

    // The effect restarts whenever uriString changes. Clearing the state first sends the gate
    // below back to the spinner while the new URI resolves.
    LaunchedEffect(uriString) {
        errorMsg = null
        resolvedDoc = null
        localFile = null
        // An exception thrown by parsing, building the item, resolving the file or recording the
        // open ends up in onFailure. Its message, or the fallback text, becomes the error shown.
        runCatching {
            val uri = Uri.parse(uriString)
            val doc = FileUtils.buildDocumentItemFromUri(context, uri)
            val file = FileUtils.resolveToLocalFile(context, uri, doc.name)
            // A positive reported size is kept; otherwise the local copy's length is used. For
            // example, a reported 0 with a 52,340-byte local file gives sizeBytes 52,340, while a
            // reported 1,024 stays 1,024.
            val updated = doc.copy(sizeBytes = if (doc.sizeBytes > 0) doc.sizeBytes else file.length())
            // Metrics: one view == one file opened.
            app.metadataRepository.recordFileOpened(updated)
            // The metric is recorded before the Pair is returned. If recording throws, neither
            // state is set and the error view appears instead of the viewer.
            Pair(updated, file)
        }.onSuccess { (doc, file) ->
            resolvedDoc = doc
            localFile = file
        }.onFailure { e ->
            errorMsg = e.message ?: "Unable to read file"
        }
    }

    // Delegated state properties cannot be smart-cast, so copying them into locals lets the null
    // check below narrow them to non-null.
    val doc = resolvedDoc
    val file = localFile

    if (doc == null || file == null) {
        // Loading / error gate before dispatching to the specific viewer.
        Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.viewer_loading)) }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                // An error takes priority over the spinner. While errorMsg is null, the screen
                // keeps showing the loading indicator.
                if (errorMsg != null) {
                    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.viewer_error), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(6.dp))
                        Text(errorMsg ?: "", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(R.string.viewer_loading))
                    }
                }
            }
        }
        // Returning early ensures no viewer is composed until both the document and the file
        // exist.
        return
    }

    // Only the PDF viewer receives initialPage. The DOCX, text/code, image and archive viewers
    // receive onOpenNestedUri so they can open further URIs.
    when (doc.viewerType) {
        ViewerType.PDF -> PdfViewerScreen(document = doc, localFile = file, initialPage = initialPage, onBack = onBack)
        ViewerType.DOCX -> DocxViewerScreen(document = doc, localFile = file, onBack = onBack, onOpenUri = onOpenNestedUri)
        ViewerType.SPREADSHEET -> SpreadsheetViewerScreen(document = doc, localFile = file, onBack = onBack)
        ViewerType.PPTX -> PptxViewerScreen(document = doc, localFile = file, onBack = onBack)
        ViewerType.TEXT_CODE -> TextCodeViewerScreen(document = doc, localFile = file, onBack = onBack, onOpenUri = onOpenNestedUri)
        ViewerType.IMAGE -> ImageViewerScreen(document = doc, localFile = file, onBack = onBack, onOpenUri = onOpenNestedUri)
        ViewerType.MEDIA -> MediaViewerScreen(document = doc, localFile = file, onBack = onBack)
        ViewerType.ARCHIVE -> ArchiveViewerScreen(document = doc, localFile = file, onBack = onBack, onOpenUri = onOpenNestedUri)
        ViewerType.FALLBACK_HEX -> FallbackHexViewerScreen(document = doc, localFile = file, onBack = onBack)
    }
}
