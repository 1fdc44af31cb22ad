/*
 * Draws a close button that empties the search query and hides search, writing both through the
 * caller's MutableState so the caller sees the change.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SearchCloseAction(searchQuery: MutableState<String>, showSearch: MutableState<Boolean>) {
    IconButton(onClick = {
        searchQuery.value = ""
        showSearch.value = false
    }) {
        Icon(Icons.Default.Close, contentDescription = "Close search")
    }
}
