/*
 * Shows an xlsx, csv or tsv file as a scrollable grid with one tab per sheet. The file is parsed
 * off the main thread by OfficeParser into a SpreadsheetDocument held in remembered Compose state,
 * and the rest of the screen reads from that state. The top bar stacks a title bar, an optional
 * search field and, while a cell is selected, a bar that shows and copies its value. The sheet
 * tabs sit at the bottom. The body draws a column-label header row and lazily composed data rows,
 * and all of them share one horizontal ScrollState so they scroll sideways together.
 */
package com.torrobex.reader.ui.viewer

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.OfficeParser
import com.torrobex.reader.engine.SpreadsheetDocument
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The document supplies the extension that picks the parser, plus the title, URI and MIME type
 * used for sharing; localFile is the file actually parsed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpreadsheetViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Stays null until a parse succeeds, and a later failed parse leaves the previous value in
    // place.
    var spreadsheet by remember { mutableStateOf<SpreadsheetDocument?>(null) }
    // May point past the last sheet, so each reader clamps it with coerceIn instead of trusting
    // it.
    var selectedSheet by remember { mutableIntStateOf(0) }
    var selectedCellText by remember { mutableStateOf("") }
    // A reference such as a column label plus a one-based row number; the empty string means no
    // cell is selected and hides the selected-cell bar.
    var selectedCellRef by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    // An empty query turns off all search highlighting.
    var searchQuery by remember { mutableStateOf("") }
    // Starts true so the spinner shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on the absolute path, so opening a different file cancels the running parse and starts
    // a new one; a change to document.extension alone with the same path does not re-run it.
    LaunchedEffect(localFile.absolutePath) {
        // Reset before parsing so the spinner replaces any error left over from the previous file.
        loading = true
        loadError = null
        // runCatching also traps CancellationException, which is why onFailure rethrows it.
        runCatching {
            // Only the parse runs on the IO dispatcher; the state writes after it run back in the
            // effect's own context.
            withContext(Dispatchers.IO) {
                // The extension is matched exactly and case-sensitively, so anything else, such as
                // "XLSX", ends in the "Not a spreadsheet" error shown through loadError.
                when (document.extension) {
                    "xlsx" -> OfficeParser.parseXlsx(localFile)
                    "csv" -> OfficeParser.parseCsv(localFile, ',')
                    "tsv" -> OfficeParser.parseCsv(localFile, '\t')
                    else -> error("Not a spreadsheet")
                }
            }
        }.onSuccess {
            spreadsheet = it
            // Each newly loaded document starts on its first sheet, with no cell selected.
            selectedSheet = 0
            selectedCellRef = ""
            selectedCellText = ""
            loading = false
        }.onFailure {
            // A cancelled parse belongs to a file no longer shown, so it sets nothing.
            if (it is CancellationException) throw it
            // Falls back to a fixed text when the exception carries no message.
            loadError = it.message ?: "Failed to parse spreadsheet"
            loading = false
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            text = document.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    },
                    actions = {
                        SpreadsheetTopBarActions(
                            onSearch = { searchOpen = !searchOpen },
                            onShare = { FileUtils.shareFile(context, document.uriString, document.mimeType, document.name) }
                        )
                    }
                )
                if (searchOpen) {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        placeholder = { Text("Search…") },
                        trailingIcon = {
                            IconButton(onClick = {
                                searchQuery = ""
                                searchOpen = false
                            }) { Icon(Icons.Default.Close, null) }
                        },
                        singleLine = true
                    )
                }
                // Shown only while a cell is selected.
                if (selectedCellRef.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        tonalElevation = 2.dp,
                        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.6f)
                    ) {
                        SelectedCellBar(
                            ref = selectedCellRef,
                            value = selectedCellText,
                            onCopy = {
                                clipboard.setText(AnnotatedString(selectedCellText))
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.cell_copied),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        )
                    }
                }
            }
        },
        bottomBar = {
            spreadsheet?.sheets?.let { sheets ->
                if (sheets.size > 1) {
                    // Only composed when there are at least two sheets. coerceIn keeps the
                    // selected tab in range: with three sheets and selectedSheet 5, tab 2 is
                    // selected.
                    ScrollableTabRow(
                        selectedTabIndex = selectedSheet.coerceIn(0, sheets.lastIndex)
                    ) {
                        // Switching sheets clears the selection because isSelected compares
                        // reference strings, and a stale "A1" would otherwise light up the same
                        // position on the new sheet.
                        sheets.forEachIndexed { index, sheet ->
                            Tab(
                                selected = index == selectedSheet,
                                onClick = {
                                    selectedSheet = index
                                    selectedCellRef = ""
                                    selectedCellText = ""
                                },
                                text = { Text(sheet.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            )
                        }
                    }
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local val so the delegated state can be smart-cast after the null
            // check.
            val doc = spreadsheet
            // Loading beats error, and error beats content; a null document or one with no sheets
            // renders an empty box.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )

                loadError != null -> Text(
                    text = stringResource(R.string.viewer_error) + "\n$loadError",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    color = MaterialTheme.colorScheme.error
                )

                doc != null && doc.sheets.isNotEmpty() -> {
                    // Clamped the same way as the tab row, so an out-of-range selectedSheet shows
                    // the last sheet.
                    val active = doc.sheets[selectedSheet.coerceIn(0, doc.sheets.lastIndex)]
                    // This one ScrollState is passed to the header and to every data row, which
                    // keeps column positions aligned as any of them is dragged sideways.
                    val scrollH = rememberScrollState()
                    // Fixed widths make header cells and data cells line up column by column,
                    // whatever the text length.
                    val cellWidth = 132.dp
                    val rowNumWidth = 48.dp
                    val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)

                    Column(modifier = Modifier.fillMaxSize()) {
                        // Sticky header row (column labels)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                                )
                                .horizontalScroll(scrollH)
                        ) {
                            // Corner cell above the row-number column, matching its width so the
                            // labels stay aligned.
                            Box(
                                modifier = Modifier
                                    .width(rowNumWidth)
                                    .border(0.5.dp, borderColor)
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("#", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            }
                            // Draws columnCount labels, the same count each data row uses, so the
                            // grid width does not depend on any one row's length.
                            repeat(active.columnCount) { col ->
                                Box(
                                    modifier = Modifier
                                        .width(cellWidth)
                                        .border(0.5.dp, borderColor)
                                        .padding(vertical = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = OfficeParser.columnLabel(col),
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                }
                            }
                        }

                        // Only the header Row lies outside the LazyColumn, so it stays at the top
                        // while the rows scroll vertically.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // rowIndex is zero-based; it is shown and used in cell references as
                            // rowIndex + 1.
                            itemsIndexed(active.rows) { rowIndex, row ->
                                val isEven = rowIndex % 2 == 0
                                // Each row scrolls horizontally with the shared scrollH, so moving
                                // one row moves the header and all other rows by the same offset.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(scrollH)
                                        .background(
                                            if (isEven) MaterialTheme.colorScheme.surface
                                            else MaterialTheme.colorScheme.surfaceContainerLow
                                        )
                                ) {
                                    // Row number
                                    Box(
                                        modifier = Modifier
                                            .width(rowNumWidth)
                                            .height(46.dp)
                                            .border(0.5.dp, borderColor),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Row numbers count from 1, matching the number part of
                                        // cell references.
                                        Text(
                                            text = "${rowIndex + 1}",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Medium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                    // Every row gets exactly columnCount cells, padding short rows
                                    // with blanks.
                                    repeat(active.columnCount) { colIndex ->
                                        val cell = row.getOrNull(colIndex).orEmpty()
                                        // A case-insensitive substring match, so a query of "ab"
                                        // highlights a cell containing "CAB".
                                        val highlighted = searchQuery.isNotEmpty() &&
                                            cell.contains(searchQuery, ignoreCase = true)
                                        // Built from columnLabel(colIndex) and the one-based row
                                        // number: a column labelled L at rowIndex 2 gives L3.
                                        val cellRef = "${OfficeParser.columnLabel(colIndex)}${rowIndex + 1}"
                                        val isSelected = selectedCellRef == cellRef

                                        Box(
                                            modifier = Modifier
                                                .width(cellWidth)
                                                .height(46.dp)
                                                .border(0.5.dp, borderColor)
                                                .background(
                                                    when {
                                                        // Selection colouring takes priority, so a selected
                                                        // cell that also matches the search shows only the
                                                        // selection tint.
                                                        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                                        highlighted -> MaterialTheme.colorScheme.tertiaryContainer
                                                        else -> Color.Transparent
                                                    }
                                                )
                                                .clickable {
                                                    // Both the reference and the cell text are stored at
                                                    // click time; the bar and the copy action read these
                                                    // copies.
                                                    selectedCellRef = cellRef
                                                    selectedCellText = cell
                                                }
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                            contentAlignment = Alignment.CenterStart
                                        ) {
                                            // Text is cut to one line with an ellipsis, so the
                                            // full value is only visible in the selected-cell bar.
                                            Text(
                                                text = cell,
                                                style = MaterialTheme.typography.bodySmall,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                                                color = MaterialTheme.colorScheme.onSurface
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
