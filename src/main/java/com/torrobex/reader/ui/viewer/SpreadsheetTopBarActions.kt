/*
 * Two icon buttons for a top bar's actions row; the RowScope receiver lets them be called only
 * inside a Row. Neither holds state.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Spreadsheet toolbar actions: the search toggle and share. */
@Composable
internal fun RowScope.SpreadsheetTopBarActions(onSearch: () -> Unit, onShare: () -> Unit) {
    // A tap only calls onSearch; showing or hiding the search field is the caller's state.
    IconButton(onClick = onSearch) {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }
    IconButton(onClick = onShare) {
        Icon(Icons.Filled.Share, contentDescription = "Share")
    }
}
