package com.torrobex.reader.ui.tools

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.ui.viewer.BackNavigationIcon
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The frame every PDF tool shares: a top bar with the tool's title and Back, a scrolling column
 * that starts with the pick button, then the tool's own fields, its action button, and under it
 * the processing row while a job runs or the last failure's message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolScreenScaffold(
    titleRes: Int,
    onNavigateBack: () -> Unit,
    pickLabelRes: Int,
    onPick: () -> Unit,
    actionLabelRes: Int,
    onAction: () -> Unit,
    busy: Boolean,
    error: String?,
    fields: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(titleRes), fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onNavigateBack) },
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(onClick = onPick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(pickLabelRes))
            }
            fields()
            // Disabled while a job runs, so one tap writes one file.
            Button(onClick = onAction, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(actionLabelRes))
            }
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.processing))
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Runs one tool job in [scope]: the last error is cleared and [busy] is set meanwhile; the written
 * PDF's file URI then goes to [onPdfCreated], or the failure's message to [error]. The job runs on
 * the main dispatcher, since onPdfCreated navigates and navigation must happen on the main thread.
 */
fun runTool(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onPdfCreated: (String) -> Unit,
    job: suspend () -> File,
) {
    scope.launch(Dispatchers.Main) {
        busy.value = true
        error.value = null
        runCatching { job() }
            .onSuccess { onPdfCreated(Uri.fromFile(it).toString()) }
            .onFailure { error.value = it.message ?: it.toString() }
        busy.value = false
    }
}
