/*
 * Shows a local text file in one of three ways: a WebView for HTML preview, a block-based Markdown
 * preview, or a per-line source list with line numbers, syntax highlighting and search-match
 * shading. The file is read off the main thread once per path into remembered state, and the body
 * recomposes from that state. Every viewer setting lives in a remembered MutableState holder, and
 * the holders themselves, not their values, are passed to TextCodeViewerContent in the top bar, so
 * a write to any holder recomposes this body. MarkdownPreviewContent splits Markdown into typed
 * blocks, and parseInlineMarkdown styles bold, italic and code spans inside one block.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.SyntaxHighlighter
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The document is used only for its extension, which picks the mode and highlighter, and localFile
 * supplies the content; onBack and onOpenUri are only handed on to the top bar.
 */
@Composable
fun TextCodeViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit,
    onOpenUri: (String) -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val isDark = isSystemInDarkTheme()
    // Lowercasing with Locale.ROOT makes "MD" or "JSON" match the checks below on every device
    // locale, including ones with special case rules such as Turkish.
    val ext = document.extension.lowercase(Locale.ROOT)
    val isMarkdown = ext == "md" || ext == "markdown"
    val isHtml = ext == "html" || ext == "htm"
    val isJson = ext == "json"

    // Each value is created as a State holder and also delegated to a local variable; the holder
    // goes to the top bar and the variable is read here, and both refer to the same state.
    val rawTextState = remember { mutableStateOf("") }
    var rawText by rawTextState
    val displayTextState = remember { mutableStateOf("") }
    var displayText by displayTextState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState

    // Markdown and HTML files open in preview mode, and every other type opens as source.
    val previewModeState = remember { mutableStateOf(isMarkdown || isHtml) }
    val previewMode by previewModeState
    val jsonFormattedState = remember { mutableStateOf(false) }
    var jsonFormatted by jsonFormattedState
    // Line numbers start off for Markdown and plain text and on for every other extension,
    // including html and json.
    val showLineNumbersState = remember { mutableStateOf(!isMarkdown && ext != "txt") }
    val showLineNumbers by showLineNumbersState
    val wordWrapState = remember { mutableStateOf(true) }
    val wordWrap by wordWrapState
    val fontSizeSpState = remember { mutableFloatStateOf(14f) }
    val fontSizeSp by fontSizeSpState
    val showSearchState = remember { mutableStateOf(false) }
    val searchQueryState = remember { mutableStateOf("") }
    val searchQuery by searchQueryState

    // Keyed on the absolute path, so the file is read again only when the path changes;
    // recomposition with the same path does not re-read it.
    LaunchedEffect(localFile.absolutePath) {
        isLoading = true
        errorMsg = null
        // Read failures, such as a missing file, a permission error or bad bytes for readText's
        // default UTF-8, end up in onFailure and are shown as the error text.
        runCatching {
            withContext(Dispatchers.IO) {
                localFile.readText()
            }
        }.onSuccess { txt ->
            rawText = txt
            // For JSON, rawText keeps the file as read while displayText holds the pretty-printed
            // form, and jsonFormatted is set to match that display.
            displayText = if (isJson) {
                jsonFormatted = true
                SyntaxHighlighter.prettyPrintJson(txt)
            } else {
                txt
            }
            isLoading = false
        }.onFailure { e ->
            errorMsg = e.message ?: "Could not read file"
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TextCodeViewerContent(
                isHtml, document, onBack, isMarkdown, isJson, clipboard, context, scope, localFile, onOpenUri,
                previewModeState, jsonFormattedState, rawTextState, displayTextState, showSearchState, isLoadingState,
                errorMsgState, showLineNumbersState, wordWrapState, fontSizeSpState, searchQueryState
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Branch order matters: the spinner wins while loading, the error comes next, and
            // preview or source is only reached once loading ended without an error.
            when {
                isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                errorMsg != null -> {
                    Text(
                        text = stringResource(R.string.viewer_error) + "\n" + errorMsg,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The HTML preview loads rawText, with JavaScript and file access turned off and
                // no base URL.
                isHtml && previewMode -> {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = false
                                settings.builtInZoomControls = true
                                settings.displayZoomControls = false
                                settings.allowFileAccess = false
                                // The factory runs when the WebView is created, and this branch is
                                // reached only after loading has finished, so rawText already
                                // holds the file here.
                                loadDataWithBaseURL(null, rawText, "text/html", "UTF-8", null)
                            }
                        }
                    )
                }
                // For Markdown, displayText is the unmodified file text, because only JSON is
                // reformatted.
                isMarkdown && previewMode -> {
                    MarkdownPreviewContent(
                        markdown = displayText,
                        fontSizeSp = fontSizeSp,
                        searchQuery = searchQuery
                    )
                }
                else -> {
                    // Splitting on '\n' alone leaves any '\r' from CRLF files at the end of each
                    // line; an empty file still gives one empty row, and a trailing newline adds a
                    // final empty row.
                    val lines = remember(displayText) { displayText.split('\n') }
                    val hScroll = rememberScrollState()
                    // All rows scroll with hScroll, so each is laid out as wide as the widest row
                    // so far; a narrower row would lower the shared limit below the longer lines.
                    val widest = remember(lines, fontSizeSp) { mutableIntStateOf(0) }
                    // Plain text is shown in a proportional font, and code in monospace so columns
                    // line up.
                    val codeFont = if (ext == "txt") FontFamily.SansSerif else FontFamily.Monospace
                    SelectionContainer {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The row number is index + 1, so numbering starts at 1 and follows
                            // the split lines.
                            itemsIndexed(lines) { index, line ->
                                val isMatch = searchQuery.isNotBlank() &&
                                    line.contains(searchQuery, ignoreCase = true)
                                // A row is shaded when it contains the query regardless of case; a
                                // blank query shades nothing.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            if (isMatch) {
                                                MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.35f)
                                            } else {
                                                Color.Transparent
                                            }
                                        )
                                        .then(
                                            if (wordWrap) Modifier else Modifier.horizontalScroll(hScroll).layout { measurable, constraints ->
                                                val row = measurable.measure(constraints)
                                                // The stored width only grows until lines or font
                                                // size change and reset it; for example, rows
                                                // measured at 300, 800 and 500 px are laid out at
                                                // 300, 800 and 800. Only rows the lazy list has
                                                // composed so far count toward it.
                                                widest.intValue = maxOf(widest.intValue, row.width)
                                                // The child sits at the left edge of the wider box,
                                                // so shorter rows gain empty space on the right.
                                                layout(widest.intValue, row.height) { row.place(0, 0) }
                                            }
                                        )
                                ) {
                                    // The number column is a fixed 48 dp that includes 8 dp of end
                                    // padding, in a font 2 sp smaller than the code.
                                    if (showLineNumbers) {
                                        Text(
                                            text = "${index + 1}",
                                            modifier = Modifier
                                                .width(48.dp)
                                                .padding(end = 8.dp),
                                            fontFamily = FontFamily.Monospace,
                                            fontSize = (fontSizeSp - 2).sp,
                                            textAlign = TextAlign.End,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                    // Plain text is run through the "md" highlighting rules, and
                                    // every other file through the rules for its own extension;
                                    // each call sees only one line, so constructs that span lines
                                    // are never seen whole.
                                    val codeAnnotated = when (ext) {
                                        "txt" -> SyntaxHighlighter.highlight(line, "md", MaterialTheme.colorScheme, isDark)
                                        else -> SyntaxHighlighter.highlight(line, ext, MaterialTheme.colorScheme, isDark)
                                    }
                                    // When wrap is off, one line per row plus no weight lets the
                                    // text take its full width for the shared horizontal scroll.
                                    Text(
                                        text = codeAnnotated,
                                        // Without wrap the line keeps its whole width, and the row scrolls it.
                                        modifier = if (wordWrap) Modifier.weight(1f) else Modifier,
                                        fontFamily = codeFont,
                                        fontSize = fontSizeSp.sp,
                                        lineHeight = (fontSizeSp * 1.45f).sp,
                                        softWrap = wordWrap,
                                        maxLines = if (wordWrap) Int.MAX_VALUE else 1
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

/**
 * Renders Markdown as a list of simple blocks: headings h1 to h3, quotes, bullets, fenced code and
 * paragraphs, with inline styling applied inside each block.
 */
@Composable
private fun MarkdownPreviewContent(
    markdown: String,
    fontSizeSp: Float,
    searchQuery: String
) {
    val lines = remember(markdown) { markdown.split('\n') }
    // Groups the lines into (kind, content) blocks; fenced code is collected until its closing fence.
    val blocks = remember(lines) {
        // Each entry pairs a kind string with its text; the kinds chosen here must match the cases
        // of the when below.
        val out = mutableListOf<Pair<String, String>>()
        val codeBuf = StringBuilder()
        var inCode = false
        for (line in lines) {
            val trimmed = line.trim()
            // Fences are found on the trimmed line, so indented fences count, and any language
            // name after the backticks is ignored.
            if (trimmed.startsWith("```")) {
                if (inCode) {
                    // trimEnd drops the newline appended after the last code line; an empty fenced
                    // block still adds an empty code entry.
                    out.add("code" to codeBuf.toString().trimEnd())
                    codeBuf.clear()
                    inCode = false
                } else {
                    inCode = true
                }
                continue
            }
            if (inCode) {
                // Code lines keep their untrimmed text, so their indentation survives.
                codeBuf.append(line).append('\n')
                continue
            }
            when {
                // "#### " and deeper headings match no case and end up as paragraphs with their
                // hashes kept.
                trimmed.startsWith("### ") -> out.add("h3" to trimmed.removePrefix("### "))
                trimmed.startsWith("## ") -> out.add("h2" to trimmed.removePrefix("## "))
                trimmed.startsWith("# ") -> out.add("h1" to trimmed.removePrefix("# "))
                trimmed.startsWith("> ") -> out.add("quote" to trimmed.removePrefix("> "))
                trimmed.startsWith("- ") || trimmed.startsWith("* ") ->
                    out.add("bullet" to trimmed.drop(2))
                // Blank lines are dropped, and each non-blank text line becomes its own paragraph
                // with its leading spaces kept; consecutive lines are not joined.
                trimmed.isNotEmpty() -> out.add("p" to line)
            }
        }
        // A fence that is never closed still yields its collected lines as a code block, unless
        // nothing followed it.
        if (codeBuf.isNotEmpty()) out.add("code" to codeBuf.toString().trimEnd())
        out
    }

    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each Pair is destructured into kind and content, and the index is not used.
            itemsIndexed(blocks) { _, (kind, content) ->
                val bodyStyle = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = fontSizeSp.sp,
                    lineHeight = (fontSizeSp * 1.45f).sp
                )
                // "p" has no case of its own and falls into the else branch with the body style.
                when (kind) {
                    "code" -> Text(
                        text = content,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                            .padding(12.dp)
                            .then(
                                if (searchQuery.isNotBlank() && content.contains(searchQuery, true)) {
                                    // Only code blocks react to the search query, and because this
                                    // background comes after the padding, it tints just the text
                                    // area inside the padded box.
                                    Modifier.background(Color(0x55FFEB3B))
                                } else Modifier
                            ),
                        fontFamily = FontFamily.Monospace,
                        fontSize = (fontSizeSp - 1).sp
                    )
                    "quote" -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 8.dp)
                    ) {
                        Text(
                            text = parseInlineMarkdown(content),
                            style = bodyStyle,
                            fontStyle = FontStyle.Italic
                        )
                    }
                    "h1" -> Text(parseInlineMarkdown(content), style = MaterialTheme.typography.headlineSmall)
                    "h2" -> Text(parseInlineMarkdown(content), style = MaterialTheme.typography.titleLarge)
                    "h3" -> Text(parseInlineMarkdown(content), style = MaterialTheme.typography.titleMedium)
                    "bullet" -> Row {
                        // The bullet glyph is a separate Text, so a wrapped item lines up under
                        // its text rather than under the dot.
                        Text("• ", style = bodyStyle, fontWeight = FontWeight.Bold)
                        Text(parseInlineMarkdown(content), style = bodyStyle)
                    }
                    else -> Text(parseInlineMarkdown(content), style = bodyStyle)
                }
            }
        }
    }
}

/**
 * Turns **bold**, *italic* and `code` spans into styled text with their markers removed; for
 * example, "x `y` z" becomes "x " plus a monospace "y" plus " z".
 */
private fun parseInlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    // Alternatives are tried left to right at each position, so "**" is matched before "*" and
    // "**b**" becomes bold, not italic around a stray star. Spans cannot nest or be empty, and an
    // unmatched star or backtick stays as literal text.
    val regex = Regex("""\*\*[^*]+\*\*|`[^`]+`|\*[^*]+\*""")
    var last = 0
    regex.findAll(text).forEach { match ->
        if (match.range.first > last) append(text.substring(last, match.range.first))
        val token = match.value
        // start is a position in the output, not in text, because earlier markers were dropped; in
        // the example above, text index 3 becomes output index 2.
        val start = length
        when {
            // The regex ensures every match fits one branch; bold is tested first because a bold
            // token also starts and ends with a single star.
            token.startsWith("**") && token.endsWith("**") -> {
                append(token.substring(2, token.length - 2))
                addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, length)
            }
            token.startsWith("`") && token.endsWith("`") -> {
                append(token.substring(1, token.length - 1))
                addStyle(
                    SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x3364748B)),
                    start,
                    length
                )
            }
            token.startsWith("*") && token.endsWith("*") -> {
                append(token.substring(1, token.length - 1))
                addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, length)
            }
        }
        // range.last is inclusive, so scanning resumes one character after the closing marker; in
        // the example, last becomes 5.
        last = match.range.last + 1
    }
    // Whatever follows the final match, or the whole text when nothing matched, is appended
    // unchanged.
    if (last < text.length) append(text.substring(last))
}
