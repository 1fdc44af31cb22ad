/*
 * Holds one picked PDF URI, its display name and the two password fields in remembered state, and
 * feeds them into the shared tool scaffold. The action checks first that a file is picked and then
 * that both passwords match, showing only the first failing message. Only after both checks does
 * it run the encryption through runTool, which manages busy and error state and hands the new
 * file's URI on. The display name is looked up in its own coroutine after each pick.
 */
package com.torrobex.reader.ui.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.torrobex.reader.R
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.launch

/**
 * Protect: one picked PDF is written encrypted, with the password entered twice, as a new PDF in
 * the output folder.
 */
@Composable
fun ProtectPdfScreen(onNavigateBack: () -> Unit, onPdfCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var pdf by remember { mutableStateOf<Uri?>(null) }
    var selectedName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // A cancelled pick sets pdf to null and clears the choice, but selectedName keeps the earlier
    // name because it is only updated for a non-null URI.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pdf = uri
        // Launched on the screen's scope so that the lookup, a suspend call, can run from this
        // non-composable callback.
        if (uri != null) scope.launch { selectedName = FileUtils.buildDocumentItemFromUri(context, uri).name }
    }
    val pickOne = stringResource(R.string.pick_single_pdf)
    val mismatch = stringResource(R.string.passwords_do_not_match)

    ToolScreenScaffold(
        titleRes = R.string.tool_protect_pdf,
        onNavigateBack = onNavigateBack,
        pickLabelRes = R.string.pick_single_pdf,
        onPick = { picker.launch(arrayOf("application/pdf")) },
        actionLabelRes = R.string.protect_now,
        onAction = {
            val uri = pdf
            when {
                uri == null -> error.value = pickOne
                // The fields are compared as plain strings, so case and spaces count: "abc" and
                // "abc " do not match.
                password != confirm -> error.value = mismatch
                else -> runTool(scope, busy, error, onPdfCreated) {
                    val out = File(FileUtils.getTorroBexOutputDir(context), "protected_${System.currentTimeMillis()}.pdf")
                    // This uses the local uri, which the when branch above has proven non-null, so
                    // a pick made while the job runs does not change the file it reads.
                    PdfToolsEngine.protectPdf(context, uri, password, out)
                }
            }
        },
        busy = busy.value,
        error = error.value,
    ) {
        // Stays empty until a file is picked and its name lookup has finished.
        Text(selectedName)
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.set_pdf_password_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = confirm,
            onValueChange = { confirm = it },
            label = { Text(stringResource(R.string.confirm_password_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
