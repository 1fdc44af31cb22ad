package com.torrobex.reader.ui.home

import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.data.model.SortOption

/**
 * State of the Home document browser.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val hasFullStorageAccess: Boolean = false,
    val activeTab: HomeTab = HomeTab.ALL,
    val selectedCategory: FileCategory = FileCategory.ALL,
    val sortOption: SortOption = SortOption.DATE_DESC,
    val searchQuery: String = "",
    /** The list actually shown on the screen. */
    val displayedFiles: List<DocumentItem> = emptyList(),
    /** Files shown in the "Continue reading" section. */
    val continueReading: List<DocumentItem> = emptyList(),
    /** Number of files per category. */
    val categoryCounts: Map<FileCategory, Int> = emptyMap(),
)
