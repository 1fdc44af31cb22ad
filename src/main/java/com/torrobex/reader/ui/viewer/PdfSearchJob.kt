/*
 * Runs one text search with the current query and publishes it through shared Compose state. The
 * busy flag is raised, the engine's results are stored, and then the flag is cleared and the
 * search is marked as run.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfSearchResult

internal class PdfSearchJob(
    private val activeEngine: PdfDocumentEngine,
    private val isSearching: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchResults: MutableState<List<PdfSearchResult>>,
    private val searchExecuted: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        isSearching.value = true
        val r = activeEngine.searchText(searchQuery.value)
        searchResults.value = r
        isSearching.value = false
        // Set last, after the results are stored.
        searchExecuted.value = true
    }
}
