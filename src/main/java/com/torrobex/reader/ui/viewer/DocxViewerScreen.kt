/*
 * Shows a DOCX file as a searchable Compose screen. The screen composable parses the file on the
 * IO dispatcher whenever its path changes. It keeps the parsed document, loading flag, error text,
 * font scale and search state in remembered state, and shows the loader, the error or the content,
 * checked in that order. With a query typed, blocks are filtered by their text before going to the
 * list with the font scale and query. DocxBlockView draws a single block and uses highlightSearch
 * to mark every match.
 */
package com.torrobex.reader.ui.viewer

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.DocxBlock
import com.torrobex.reader.engine.DocxDocument
import com.torrobex.reader.engine.OfficeParser
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The same state objects are handed to the top bar actions, so any change made there to the search
 * toggle, font scale or document shows up in this screen's next recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocxViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit,
    onOpenUri: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Plain remember keeps these across recompositions but not across configuration changes, so a
    // recreated screen starts loading and parsing again.
    val docx = remember { mutableStateOf<DocxDocument?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // Font scale
    val fontScale = remember { mutableFloatStateOf(1f) }

    // Search
    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }

    // Keyed on the path: a new file cancels the running parse and starts another, while
    // recompositions with the same path do not re-run it.
    LaunchedEffect(localFile.absolutePath) {
        // Setting loading hides any older document still held in docx, because the when below
        // checks loading first.
        isLoading.value = true
        errorMsg.value = null
        runCatching {
            // Parsing runs on the IO dispatcher so the main thread keeps drawing the progress
            // indicator.
            withContext(Dispatchers.IO) { OfficeParser.parseDocx(localFile) }
        }.onSuccess {
            docx.value = it
            isLoading.value = false
        }.onFailure {
            // A cancelled parse belongs to a file no longer shown, so it sets nothing.
            if (it is CancellationException) throw it
            // An exception without a message falls back to a fixed English text, shown on a new
            // line under the viewer_error string.
            errorMsg.value = it.message ?: "Failed to parse DOCX"
            isLoading.value = false
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { DocxTitle(document) },
                    navigationIcon = { BackNavigationIcon(onBack) },
                    actions = {
                        DocxActions(
                            clipboard,
                            context,
                            scope,
                            localFile,
                            document,
                            onOpenUri,
                            showSearch,
                            fontScale,
                            docx,
                        )
                    }
                )
                if (showSearch.value) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        placeholder = searchPlaceholder(),
                        singleLine = true,
                        trailingIcon = { SearchCloseButton(searchQuery, showSearch) },
                    )
                }
            }
        }
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad)
        ) {
            // Order matters: loading wins over an error and an error wins over a document, so a
            // stale document never shows during a new parse or after it fails.
            when {
                isLoading.value -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                errorMsg.value != null -> {
                    Text(
                        text = stringResource(R.string.viewer_error) + "\n" + errorMsg.value,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp)
                    )
                }
                docx.value != null -> {
                    // The branch condition has just checked docx for null.
                    val blocks = docx.value!!.blocks
                    // A blank query, such as spaces only, shows every block. Otherwise a block
                    // stays if any of its text contains the query, ignoring case, so "tax" keeps a
                    // heading "Taxes" or a table with one cell "TAX ID". Images are dropped
                    // whenever a search is active.
                    val filteredBlocks = if (searchQuery.value.isNotBlank()) {
                        blocks.filter {
                            when (it) {
                                is DocxBlock.Heading -> it.text.contains(searchQuery.value, ignoreCase = true)
                                is DocxBlock.Paragraph -> it.plainText.contains(searchQuery.value, ignoreCase = true)
                                is DocxBlock.Table -> it.rows.flatten().any { c -> c.contains(searchQuery.value, ignoreCase = true) }
                                is DocxBlock.EmbeddedImage -> false
                            }
                        }
                    } else {
                        blocks
                    }

                    // One selection container spans the whole list, so a selection can run across
                    // blocks.
                    SelectionContainer {
                        DocxBlockListContent(filteredBlocks, fontScale, searchQuery)
                    }
                }
            }
        }
    }
}

/**
 * Matches are found on lowercased copies and marked on the original text. The search resumes after
 * each match, so matches never overlap: "aa" in "aaaa" marks 0 to 2 and 2 to 4, not three spans.
 */
private fun highlightSearch(text: String, query: String): AnnotatedString {
    if (query.isBlank()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        val lower = text.lowercase()
        val q = query.lowercase()
        var idx = lower.indexOf(q)
        while (idx >= 0) {
            // The highlight sets a fixed background and black text whatever the theme.
            addStyle(
                SpanStyle(background = Color(0xFFFDE047), color = Color.Black),
                idx,
                idx + q.length,
            )
            idx = lower.indexOf(q, idx + q.length)
        }
    }
}

/**
 * Draws one DOCX block at [fontScale] times its base text size, with [query] matches
 * highlighted. Headings shrink by level, run styles are laid over the highlighted text, bullets
 * get a "• " prefix, right-to-left paragraphs read from the right, tables scroll sideways with a
 * bold first row, and images that the platform cannot decode are left out.
 */
@Composable
internal fun DocxBlockView(block: DocxBlock, fontScale: Float, query: String) {
    when (block) {
        is DocxBlock.Heading -> {
            // Levels 1 and 2 get the larger styles; every other level, including 0 or anything
            // above 2, uses titleMedium.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineSmall
                2 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            }
            // Only the font size is scaled: a 24sp style at fontScale 1.5 becomes 36sp, while line
            // height stays the style's own.
            Text(
                text = highlightSearch(block.text, query),
                style = style.copy(fontSize = style.fontSize * fontScale, fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.primary
            )
        }
        is DocxBlock.Paragraph -> {
            // The bullet prefix shifts every run, so run offsets start after it.
            val prefix = if (block.isBullet) "• " else ""
            // Highlight spans are appended first, then run styles are added over them. A run style
            // leaves its null fields unset, so the highlight colours still show on bold or italic
            // text. The offsets line up only when plainText is the runs' texts joined in order:
            // with a bullet, runs "Hi" and " there" cover 2 to 4 and 4 to 10.
            val text = buildAnnotatedString {
                append(highlightSearch(prefix + block.plainText, query))
                var start = prefix.length
                block.runs.forEach { run ->
                    addStyle(
                        SpanStyle(
                            fontWeight = if (run.isBold) FontWeight.Bold else null,
                            fontStyle = if (run.isItalic) FontStyle.Italic else null,
                            textDecoration = if (run.isUnderline) TextDecoration.Underline else null
                        ),
                        start,
                        start + run.text.length
                    )
                    start += run.text.length
                }
            }
            val style = MaterialTheme.typography.bodyLarge
            // Content lets the text pick its direction from its own characters, and isRtl forces
            // right to left.
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                style = style.copy(
                    fontSize = style.fontSize * fontScale,
                    textDirection = if (block.isRtl) TextDirection.Rtl else TextDirection.Content
                )
            )
        }
        is DocxBlock.Table -> {
            val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
            val style = MaterialTheme.typography.bodyMedium
            // Cells are a fixed 140dp wide, so a five-column table is 700dp and scrolls sideways
            // instead of squeezing. Each table keeps its own scroll position.
            Column(Modifier.horizontalScroll(rememberScrollState())) {
                block.rows.forEachIndexed { rowIndex, row ->
                    Row {
                        // Each row draws only the cells it holds, so a short row ends early rather
                        // than being padded with empty cells.
                        row.forEach { cell ->
                            Text(
                                text = highlightSearch(cell, query),
                                modifier = Modifier
                                    .width(140.dp)
                                    .border(0.5.dp, borderColor)
                                    .padding(8.dp),
                                style = style.copy(fontSize = style.fontSize * fontScale),
                                fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
        is DocxBlock.EmbeddedImage -> {
            // Keyed on the block, so recompositions reuse the decoded bitmap instead of decoding
            // the bytes again.
            val bitmap = remember(block) { BitmapFactory.decodeByteArray(block.bytes, 0, block.bytes.size) }
            bitmap?.let {
                // FillWidth scales the image to the full width and keeps its aspect ratio.
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = block.name,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )
            }
        }
    }
}
