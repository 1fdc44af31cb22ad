/*
 * Keeps the tool's inputs in remembered state (the picked image URIs, a page-size preset and an
 * output name) and places its fields inside the shared tool scaffold, which draws the pick and
 * create buttons around them. The create action first checks that at least one image is picked,
 * then runs the conversion through runTool, which sets busy and error state and passes the new
 * file's URI to onPdfCreated. A second pick replaces the list of images rather than adding to it.
 */
package com.torrobex.reader.ui.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.engine.PdfPagePreset
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.util.FileUtils
import java.io.File

/**
 * Images to PDF: the picked images become one page each, on the chosen page size, in a PDF with
 * the given name in the output folder.
 */
@Composable
fun ImageToPdfScreen(onNavigateBack: () -> Unit, onPdfCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The picker result overwrites this list whole; a cancelled pick delivers an empty list, which
    // clears the images picked before.
    var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var preset by remember { mutableStateOf(PdfPagePreset.A4) }
    // remember computes this default only once, so it holds the time the screen opened; two PDFs
    // created without editing the name get the same file name.
    var outputName by remember { mutableStateOf("images_${System.currentTimeMillis()}") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { images = it }
    // Resolved here during composition, because stringResource is composable and cannot be called
    // inside the click lambda.
    val needImage = stringResource(R.string.need_at_least_one_image)

    ToolScreenScaffold(
        titleRes = R.string.tool_img_to_pdf,
        onNavigateBack = onNavigateBack,
        pickLabelRes = R.string.pick_images,
        onPick = { picker.launch("image/*") },
        actionLabelRes = R.string.create_pdf,
        onAction = {
            if (images.isEmpty()) error.value = needImage
            else runTool(scope, busy, error, onPdfCreated) {
                // The job reads images, preset and outputName when it runs, so edits made up to
                // the tap are used.
                val out = File(FileUtils.getTorroBexOutputDir(context), "$outputName.pdf")
                PdfToolsEngine.imagesToPdf(context, images, out, preset)
            }
        },
        busy = busy.value,
        error = error.value,
    ) {
        Text(stringResource(R.string.files_count_fmt, images.size))
        Text(stringResource(R.string.page_size))
        // zip pairs labels with enum entries by position and stops at the shorter list, so a
        // fourth PdfPagePreset entry would get no chip and reordering the enum would mislabel the
        // chips.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips follow the enum's order: A4, Letter, then the image's own size.
            listOf(R.string.page_size_a4, R.string.page_size_letter, R.string.page_size_fit)
                .zip(PdfPagePreset.entries)
                .forEach { (label, p) ->
                    FilterChip(selected = preset == p, onClick = { preset = p }, label = { Text(stringResource(label)) })
                }
        }
        OutlinedTextField(
            value = outputName,
            onValueChange = { outputName = it },
            label = { Text(stringResource(R.string.output_filename)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
