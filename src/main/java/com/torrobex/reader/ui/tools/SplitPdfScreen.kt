/*
 * Lets the user pick one PDF with the system document picker, shows its name and page count, and
 * splits the pages named by a typed range into a new PDF. The picked Uri, name, count and range
 * live in remembered Compose state. loadPageCount fills the count and a proposed range in a
 * coroutine after each pick. The split action checks the range against that count before handing
 * the work to runTool, which also receives the busy and error state and onPdfCreated.
 */
package com.torrobex.reader.ui.tools

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R
import com.torrobex.reader.engine.PageRangeParser
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfOpenResult
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.ui.components.DetailRow
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Split: one picked PDF, its page count and a proposed range; the pages the ranges name, in
 * their order, become a new PDF in the output folder.
 */
@Composable
fun SplitPdfScreen(onNavigateBack: () -> Unit, onPdfCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var pdf by remember { mutableStateOf<Uri?>(null) }
    val selectedName = remember { mutableStateOf("") }
    val totalPages = remember { mutableIntStateOf(0) }
    val pageRange = remember { mutableStateOf("") }
    // A cancelled pick yields null, which clears the selection and hides the info rows; the name
    // and count are loaded only for a non-null Uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pdf = uri
        if (uri != null) scope.launch {
            selectedName.value = FileUtils.buildDocumentItemFromUri(context, uri).name
            loadPageCount(context, uri, selectedName, totalPages, pageRange)
        }
    }
    // Both messages are resolved during composition because stringResource is composable and
    // cannot be called inside the onAction lambda.
    val pickOne = stringResource(R.string.pick_single_pdf)
    val badRange = stringResource(R.string.invalid_page_range)

    ToolScreenScaffold(
        titleRes = R.string.tool_split_pdf,
        onNavigateBack = onNavigateBack,
        pickLabelRes = R.string.pick_single_pdf,
        onPick = { picker.launch(arrayOf("application/pdf")) },
        actionLabelRes = R.string.split_now,
        onAction = {
            val uri = pdf
            when {
                uri == null -> error.value = pickOne
                // The range is parsed against the count from the last load; only a non-empty
                // result lets the raw range text go on to splitPdf.
                PageRangeParser.parse(pageRange.value, totalPages.intValue).isEmpty() -> error.value = badRange
                else -> runTool(scope, busy, error, onPdfCreated) {
                    // The millisecond timestamp in the file name keeps each split from reusing an
                    // earlier split's name.
                    val out = File(FileUtils.getTorroBexOutputDir(context), "split_${System.currentTimeMillis()}.pdf")
                    PdfToolsEngine.splitPdf(context, uri, pageRange.value, out)
                }
            }
        },
        busy = busy.value,
        error = error.value,
    ) {
        // The name and page rows appear only once a file is picked; the range field is always
        // shown.
        if (pdf != null) {
            Text(selectedName.value)
            DetailRow(stringResource(R.string.detail_pages), totalPages.intValue.toString())
        }
        OutlinedTextField(
            value = pageRange.value,
            onValueChange = { pageRange.value = it },
            label = { Text(stringResource(R.string.page_range_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private suspend fun loadPageCount(
    context: Context,
    uri: Uri?,
    selectedName: MutableState<String>,
    totalPages: MutableIntState,
    pageRange: MutableState<String>,
) {
    // A file that cannot be read counts as no pages, like one that cannot be opened, so no range
    // of the previous file passes.
    runCatching {
        // The picked name is passed along when the content Uri is resolved to the local file that
        // the engine opens.
        val f = FileUtils.resolveToLocalFile(context, uri, selectedName.value)
        when (val r = PdfDocumentEngine.open(f)) {
            is PdfOpenResult.Success -> {
                val n = r.engine.pageCount
                totalPages.intValue = n
                // Proposes at most the first two pages: n = 5 gives "1-2", n = 2 gives "1-2", and
                // n = 1 or 0 fails takeIf and gives "1".
                pageRange.value = "1-${min(2, n)}".takeIf { n > 1 } ?: "1"
                // The engine is closed right away on this path because only the page count is
                // needed here.
                r.engine.close()
            }
            else -> totalPages.intValue = 0
        }
    }.onFailure { totalPages.intValue = 0 }
}
