/*
 * Holds one snapshot of the browser screen: the folder shown, its sorted items, loading and sort
 * state, and storage access.
 */
package com.torrobex.reader.ui.browse

import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.SortOption

import java.io.File

data class BrowseUiState(
    val currentDir: File,
    val items: List<DocumentItem> = emptyList(),
    val isLoading: Boolean = false,
    val sortOption: SortOption = SortOption.NAME_ASC,
    val hasFullStorageAccess: Boolean = false
)
