/*
 * Icon-only button that closes search by resetting two pieces of state owned by the caller.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Clears the search query and hides the search bar.
@Composable
internal fun SearchCloseButton(
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>
) {
    IconButton(
        onClick = {
            searchQuery.value = ""
            showSearch.value = false
        }
    ) {
        Icon(Icons.Default.Close, contentDescription = null)
    }
}
