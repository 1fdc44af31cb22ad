package com.torrobex.reader.ui.viewer

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Preview
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.SyntaxHighlighter
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Viewer toolbar actions. Preview and JSON toggles appear only for their formats; search, copy,
 * open, open in another app and share always show. State arrives as MutableState so the caller
 * sees each toggle.
 */
@Composable
internal fun RowScope.TopBarActions(
    isMarkdown: Boolean,
    isHtml: Boolean,
    isJson: Boolean,
    clipboard: ClipboardManager,
    context: Context,
    scope: CoroutineScope,
    localFile: File?,
    document: DocumentItem,
    onOpenUri: (String) -> Unit,
    previewMode: MutableState<Boolean>,
    jsonFormatted: MutableState<Boolean>,
    rawText: MutableState<String>,
    displayText: MutableState<String>,
    showSearch: MutableState<Boolean>
) {
    // Preview toggle for Markdown and HTML
    if (isMarkdown || isHtml) {
        IconButton(onClick = { previewMode.value = !previewMode.value }) {
            // The icon shows the mode a tap switches to: Code while previewing, Preview while
            // showing source.
            Icon(
                if (previewMode.value) Icons.Filled.Code else Icons.Filled.Preview,
                contentDescription = if (previewMode.value) "Source" else "Preview"
            )
        }
    }

    // JSON pretty-print toggle
    if (isJson) {
        IconButton(onClick = {
            jsonFormatted.value = !jsonFormatted.value
            displayText.value = if (jsonFormatted.value) {
                // Formatting always starts from rawText, so repeated toggles never reformat
                // already formatted text, and switching off restores the raw text exactly.
                SyntaxHighlighter.prettyPrintJson(rawText.value)
            } else rawText.value
        }) {
            Icon(Icons.Filled.DataObject, contentDescription = "Format JSON")
        }
    }

    // Search toggle
    IconButton(onClick = { showSearch.value = !showSearch.value }) {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }

    // Copy
    IconButton(onClick = {
        clipboard.setText(AnnotatedString(displayText.value))
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }) {
        // Copies displayText, so the clipboard gets JSON in whichever format is currently shown.
        Icon(Icons.Filled.ContentCopy, contentDescription = "Copy")
    }

    // Open the displayed text through onOpenUri in a coroutine
    IconButton(onClick = { scope.launch(Dispatchers.Main) { openDocumentText(context, localFile, document, displayText, onOpenUri) } }) {
        // Runs in the caller's scope, so the work is cancelled when that scope ends.
        Icon(Icons.Filled.Language, contentDescription = "Open as HTML")
    }

    // Open in another app that views plain text; FileUtils says viewer_no_app when none can.
    IconButton(onClick = { FileUtils.openExternal(context, document.uriString, "text/plain", document.name) }) {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in another app")
    }

    // Share
    IconButton(onClick = {
        FileUtils.shareFile(context, document.uriString, document.mimeType, document.name)
    }) {
        // Shares the document's own URI, not displayText, so JSON formatting is not included.
        Icon(Icons.Filled.Share, contentDescription = "Share")
    }
}

/**
 * Writes the displayed text to an .html copy in the viewer cache and opens it nested, so the HTML
 * viewer renders it. HTML is written as it is; any other text keeps its lines inside <pre>.
 */
private suspend fun openDocumentText(
    context: Context,
    localFile: File?,
    document: DocumentItem,
    displayText: MutableState<String>,
    onOpenUri: (String) -> Unit
) {
    val text = displayText.value
    val html = if (document.extension.startsWith("htm")) text else "<pre>" + TextUtils.htmlEncode(text) + "</pre>"
    val out = File(FileUtils.getViewerCacheDir(context), "open_as_html/${localFile?.nameWithoutExtension ?: document.name}.html")
    withContext(Dispatchers.IO) {
        out.parentFile?.mkdirs()
        out.writeText(html)
    }
    onOpenUri(Uri.fromFile(out).toString())
}
