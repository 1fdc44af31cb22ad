/*
 * Searches the engine for the current query and writes the outcome into the shared states. The
 * busy flag goes up first, then the results are stored, then the flag drops and the search counts
 * as executed.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfSearchResult

internal class PdfSearchJobAlt(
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
        // Marked only after the result list has been assigned.
        searchExecuted.value = true
    }
}
