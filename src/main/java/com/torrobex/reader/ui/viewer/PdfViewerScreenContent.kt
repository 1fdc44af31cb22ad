/*
 * Renders a search panel for an open PDF: a single-line query field, a line showing progress or
 * the match total, and a short list of pages that contain matches. It keeps no state of its own.
 * The query, results and flags live in caller-owned state holders, so whatever it writes is what
 * the caller reads back. Both the keyboard Search action and the search icon run the same steps:
 * in the given coroutine scope they mark a search as running, clear old results, await the
 * engine's searchText and then clear the running flag. Tapping a result scrolls whichever view the
 * current scroll mode uses, records that page and hides the search bar.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfSearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor argument is shared with the caller, so this panel recomposes when the caller's
 * states change. pageCount only decides which result rows can be tapped.
 */
internal class PdfViewerScreenContent(
    private val activeEngine: PdfDocumentEngine?,
    private val scope: CoroutineScope,
    private val pageCount: Int,
    private val listState: LazyListState,
    private val pagerState: PagerState,
    private val searchQuery: MutableState<String>,
    private val isSearching: MutableState<Boolean>,
    private val searchResults: MutableState<List<PdfSearchResult>>,
    private val searchExecuted: MutableState<Boolean>,
    private val showSearchBar: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val scrollMode: MutableState<PdfScrollMode>
) {
    /**
     * Declared as an invoke operator so a caller can use an instance like a composable function
     * call.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The lambda is rebuilt only when the engine or scope changes. It reads
            // searchQuery.value when the key is pressed rather than capturing it, so a newer query
            // is still searched without rebuilding the lambda.
            val onSearch = remember(activeEngine, scope) {
                { _: KeyboardActionScope ->
                    if (searchQuery.value.isNotBlank() && activeEngine != null) {
                        // The lambda does nothing when the query is blank (for example "   ") or
                        // no engine is present.
                        scope.launch {
                            // Setting the running flag, clearing results and marking the search as
                            // run all happen before the suspending call, so the UI shows the
                            // spinner instead of results from the previous query.
                            isSearching.value = true
                            searchResults.value = emptyList()
                            searchExecuted.value = true
                            try {
                                // Any Exception from searchText leaves an empty list, which the
                                // result area then reports as no matches.
                                searchResults.value = activeEngine.searchText(searchQuery.value)
                            } catch (_: Exception) {
                                searchResults.value = emptyList()
                            } finally {
                                // The finally block clears the spinner whether the search
                                // succeeded or threw.
                                isSearching.value = false
                            }
                        }
                    }
                }
            }

            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.pdf_search_placeholder)) },
                singleLine = true,
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The clear button stays visible after the field is emptied as long as a
                        // search has run, so the user can still dismiss a shown result count.
                        // Resetting searchExecuted hides the whole result area.
                        if (searchQuery.value.isNotEmpty() || searchExecuted.value) {
                            IconButton(onClick = {
                                searchQuery.value = ""
                                searchResults.value = emptyList()
                                searchExecuted.value = false
                            }) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.btn_close)
                                )
                            }
                        }
                        // Repeats the keyboard action's steps for a tap on the icon.
                        IconButton(onClick = {
                            if (searchQuery.value.isNotBlank()) {
                                // With no engine, the click returns before launching anything.
                                val engine = activeEngine ?: return@IconButton
                                scope.launch {
                                    isSearching.value = true
                                    searchResults.value = emptyList()
                                    searchExecuted.value = true
                                    try {
                                        searchResults.value = engine.searchText(searchQuery.value)
                                    } catch (_: Exception) {
                                        searchResults.value = emptyList()
                                    } finally {
                                        isSearching.value = false
                                    }
                                }
                            }
                        }) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = stringResource(R.string.btn_search)
                            )
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = onSearch)
            )

            // While a search runs, the spinner replaces the result text, so results are never
            // shown half-filled.
            if (isSearching.value) {
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.pdf_searching),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else if (searchExecuted.value) {
                // Sums the per-page counts. For example, two pages with 2 and 3 matches show a
                // total of 5, while the list below has 2 rows.
                val totalMatches = searchResults.value.sumOf { it.matchCount }
                Text(
                    text = if (totalMatches > 0) {
                        stringResource(R.string.pdf_matches_found, totalMatches)
                    } else {
                        stringResource(R.string.pdf_no_matches)
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )

                // The list appears only when there are results. Its fixed 170dp height keeps a
                // long list from pushing the rest of the screen down.
                if (searchResults.value.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(170.dp)
                            .padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(searchResults.value) { result ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = result.pageIndex in 0 until pageCount) {
                                        scope.launch {
                                            // In vertical mode each page is one list item, so the
                                            // page index is also the item index. Any other mode
                                            // scrolls the pager instead.
                                            if (scrollMode.value == PdfScrollMode.VERTICAL) {
                                                listState.animateScrollToItem(result.pageIndex)
                                            } else {
                                                pagerState.animateScrollToPage(result.pageIndex)
                                            }
                                            // The page is recorded and the bar hidden only after
                                            // the scroll animation's suspend call returns.
                                            currentPage.intValue = result.pageIndex
                                            showSearchBar.value = false
                                        }
                                    }
                                    .padding(horizontal = 8.dp, vertical = 6.dp)
                            ) {
                                // Page indices are zero-based, so index 0 is shown as "P1".
                                Text(
                                    text = "P${result.pageIndex + 1}",
                                    modifier = Modifier.width(42.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                // This shows the count for this page alone, unlike the summed
                                // total above.
                                Text(
                                    text = stringResource(R.string.pdf_page_matches, result.matchCount),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
