package com.torrobex.reader.ui.viewer

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.DocxDocument
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The document's name on one line, cut with an ellipsis when it is too long. */
@Composable
internal fun DocxTitle(document: DocumentItem) {
    Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * DOCX toolbar actions: search toggle, font size down/up, copy all text, export to PDF and
 * share. Copy and export use the parsed document's plain text, so they give empty text while it
 * is still loading.
 */
@Composable
internal fun RowScope.DocxActions(
    clipboard: ClipboardManager,
    context: Context,
    scope: CoroutineScope,
    localFile: File,
    document: DocumentItem,
    onOpenUri: (String) -> Unit,
    showSearch: MutableState<Boolean>,
    fontScale: MutableFloatState,
    docx: MutableState<DocxDocument?>,
) {
    IconButton(onClick = { showSearch.value = !showSearch.value }) {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }
    // Each tap changes the scale by 0.1, kept between 0.7 and 2.
    IconButton(onClick = { fontScale.floatValue = (fontScale.floatValue - 0.1f).coerceAtLeast(0.7f) }) {
        Icon(Icons.Filled.TextDecrease, contentDescription = stringResource(R.string.viewer_font_size))
    }
    IconButton(onClick = { fontScale.floatValue = (fontScale.floatValue + 0.1f).coerceAtMost(2f) }) {
        Icon(Icons.Filled.TextIncrease, contentDescription = stringResource(R.string.viewer_font_size))
    }
    IconButton(onClick = {
        clipboard.setText(AnnotatedString(docx.value?.toPlainText().orEmpty()))
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }) {
        Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.copy))
    }
    // The toast and the nested open that follow the export need the main thread.
    IconButton(onClick = { scope.launch(Dispatchers.Main) { exportDocxToPdf(context, localFile, document, docx.value, onOpenUri) } }) {
        Icon(Icons.Filled.PictureAsPdf, contentDescription = stringResource(R.string.viewer_export_pdf))
    }
    IconButton(onClick = { FileUtils.shareFile(context, document.uriString, document.mimeType, document.name) }) {
        Icon(Icons.Filled.Share, contentDescription = "Share")
    }
}

/**
 * Writes the document's plain text as a PDF named after the local file into the app's output
 * folder, then opens it as a nested viewer. A failure becomes a short toast.
 */
private suspend fun exportDocxToPdf(
    context: Context,
    localFile: File,
    document: DocumentItem,
    docx: DocxDocument?,
    onOpenUri: (String) -> Unit,
) {
    runCatching {
        val out = File(FileUtils.getTorroBexOutputDir(context), localFile.nameWithoutExtension + ".pdf")
        PdfToolsEngine.textToPdf(document.name, docx?.toPlainText().orEmpty(), out)
    }.onSuccess { pdf ->
        Toast.makeText(context, context.getString(R.string.viewer_exported_pdf, pdf.name), Toast.LENGTH_SHORT).show()
        onOpenUri(Uri.fromFile(pdf).toString())
    }.onFailure {
        Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
