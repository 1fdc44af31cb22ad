/*
 * Keeps the picked PDF URIs in state and passes them into the shared tool scaffold. The merge
 * action refuses fewer than two files with a message, and otherwise runs the merge through
 * runTool, which handles busy and error state and hands the new file's URI on. The screen shows
 * only how many files are picked, not their names.
 */
package com.torrobex.reader.ui.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.util.FileUtils
import java.io.File

/** Merge: the picked PDFs, in the picker's order, joined into one PDF in the output folder. */
@Composable
fun MergePdfScreen(onNavigateBack: () -> Unit, onPdfCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var pdfs by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Each pick replaces the whole list, and only the PDF MIME type is offered; a cancelled pick
    // leaves an empty list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { pdfs = it }
    val needTwo = stringResource(R.string.need_at_least_two_pdfs)

    ToolScreenScaffold(
        titleRes = R.string.tool_merge_pdf,
        onNavigateBack = onNavigateBack,
        pickLabelRes = R.string.pick_pdfs,
        onPick = { picker.launch(arrayOf("application/pdf")) },
        actionLabelRes = R.string.merge_now,
        onAction = {
            if (pdfs.size < 2) error.value = needTwo
            else runTool(scope, busy, error, onPdfCreated) {
                // The file name carries the millisecond time of the tap, so each merge gets a new
                // name.
                val out = File(FileUtils.getTorroBexOutputDir(context), "merged_${System.currentTimeMillis()}.pdf")
                PdfToolsEngine.mergePdfs(context, pdfs, out)
            }
        },
        busy = busy.value,
        error = error.value,
    ) {
        Text(stringResource(R.string.files_count_fmt, pdfs.size))
    }
}
