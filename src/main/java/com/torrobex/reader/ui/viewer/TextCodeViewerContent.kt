/*
 * Renders the header area of a text or code viewer: a top app bar, an optional row of display
 * toggles and font-size buttons, and an optional search field. Every piece of viewer state arrives
 * as a MutableState holder owned by the caller, so this composable reads and writes those holders
 * in place, and the caller's content sees each change on recomposition. The bar's actions are
 * handed the raw holders rather than their values. Small private composables supply the title, the
 * chip labels and the zoom icons.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TextCodeViewerContent(
    isHtml: Boolean,
    document: DocumentItem,
    onBack: () -> Unit,
    isMarkdown: Boolean,
    isJson: Boolean,
    clipboard: ClipboardManager,
    context: Context,
    scope: CoroutineScope,
    localFile: File?,
    onOpenUri: (String) -> Unit,
    previewModeState: MutableState<Boolean>,
    jsonFormattedState: MutableState<Boolean>,
    rawTextState: MutableState<String>,
    displayTextState: MutableState<String>,
    showSearchState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    errorMsgState: MutableState<String?>,
    showLineNumbersState: MutableState<Boolean>,
    wordWrapState: MutableState<Boolean>,
    fontSizeSpState: MutableFloatState,
    searchQueryState: MutableState<String>
) {
    // Reading through delegates subscribes this composable to each holder. Holders that only drive
    // visibility are bound with val, while those changed by the controls below are bound with var.
    val previewMode by previewModeState
    val showSearch by showSearchState
    val isLoading by isLoadingState
    val errorMsg by errorMsgState
    var showLineNumbers by showLineNumbersState
    var wordWrap by wordWrapState
    var fontSizeSp by fontSizeSpState
    var searchQuery by searchQueryState
    Column {
        TopAppBar(
            title = {
                topBarTitle(document)
            },
            navigationIcon = {
                BackNavigationIcon(onBack)
            },
            actions = {
                TopBarActions(isMarkdown, isHtml, isJson, clipboard, context, scope, localFile, document, onOpenUri, previewModeState, jsonFormattedState, rawTextState, displayTextState, showSearchState)
            }
        )

        // The control row is hidden while loading, after an error, and when HTML is shown in
        // preview mode. For example, isHtml=true with previewMode=true hides it, but Markdown in
        // preview still keeps the zoom buttons.
        if (!isLoading && errorMsg == null && !(isHtml && previewMode)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Line numbers and word wrap only matter for the raw text view, so in any preview
                // mode only the two font-size buttons remain.
                if (!previewMode) {
                    FilterChip(
                        selected = showLineNumbers,
                        onClick = { showLineNumbers = !showLineNumbers },
                        label = { lineNumbersLabel() }
                    )
                    FilterChip(
                        selected = wordWrap,
                        onClick = { wordWrap = !wordWrap },
                        label = { wordWrapLabel() }
                    )
                }
                // Each tap lowers the size by 1.5sp, with a floor of 10sp; from 11sp a decrease
                // gives 10, not 9.5.
                IconButton(onClick = { fontSizeSp = (fontSizeSp - 1.5f).coerceAtLeast(10f) }) {
                    zoomOutIcon()
                }
                // Each tap raises the size by 1.5sp, with a ceiling of 24sp; from 23sp an increase
                // gives 24, not 24.5.
                IconButton(onClick = { fontSizeSp = (fontSizeSp + 1.5f).coerceAtMost(24f) }) {
                    zoomInIcon()
                }
            }
        }

        // The field shows only while showSearch is true, and each keystroke writes the query
        // straight into searchQueryState for the caller to use.
        if (showSearch) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = searchPlaceholder(),
                trailingIcon = {
                    SearchCloseButton(searchQueryState, showSearchState)
                },
                singleLine = true
            )
        }
    }
}

@Composable
private fun topBarTitle(document: DocumentItem) {
    // A long document name is cut to one line with an ellipsis, so the navigation icon and action
    // buttons keep their space.
    Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun lineNumbersLabel() {
    Text(stringResource(R.string.viewer_line_numbers))
}

@Composable
private fun wordWrapLabel() {
    Text(stringResource(R.string.viewer_word_wrap))
}

@Composable
private fun zoomOutIcon() {
    // Both zoom icons use the same font-size content description, so screen readers announce them
    // alike.
    Icon(Icons.Filled.TextDecrease, contentDescription = stringResource(R.string.viewer_font_size))
}

@Composable
private fun zoomInIcon() {
    Icon(Icons.Filled.TextIncrease, contentDescription = stringResource(R.string.viewer_font_size))
}
