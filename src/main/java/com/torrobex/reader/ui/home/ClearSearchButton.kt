/*
 * Shows a close icon button only while the observed search query is non-empty; clicking it clears
 * the query by passing an empty string to HomeViewModel.setSearchQuery.
 */
package com.torrobex.reader.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R

internal class ClearSearchButton(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>
) {
    @Composable
    operator fun invoke() {
        if (uiState.value.searchQuery.isNotEmpty()) {
            // The click lambda is remembered per viewModel, so recomposition reuses it instead of
            // creating a new one.
            IconButton(onClick = remember(viewModel) { { viewModel.setSearchQuery("") } }) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.home_search_clear))
            }
        }
    }
}
