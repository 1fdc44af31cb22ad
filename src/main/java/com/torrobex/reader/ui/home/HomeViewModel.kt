/*
 * Keeps a list of documents scanned from device storage, overlays each one's tracked favorite,
 * progress and last-opened data, then filters by tab, category and search text and sorts the
 * result into one HomeUiState. Private MutableStateFlows hold every input, the public setters only
 * write them, and the combine chain reruns whenever any input or metadata flow emits. refreshFiles
 * rescans storage in viewModelScope; it runs once from init and again after a successful rename,
 * delete or sample generation. uiState starts as a default HomeUiState and keeps its upstream
 * alive for 5 seconds after the last collector leaves.
 */
package com.torrobex.reader.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.data.model.SortOption
import com.torrobex.reader.data.repository.DocumentMetadataRepository
import com.torrobex.reader.data.repository.FileRepository
import com.torrobex.reader.engine.SampleFilesGenerator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the manifest's Application class is TorroBexApp, since both
     * repositories come from it.
     */
    private val app = application as TorroBexApp
    private val fileRepo: FileRepository = app.fileRepository
    private val metaRepo: DocumentMetadataRepository = app.metadataRepository

    private val scannedFiles = MutableStateFlow<List<DocumentItem>>(emptyList())
    private val isLoading = MutableStateFlow(true)
    /**
     * Read once at construction; refreshFiles rereads it before each scan.
     */
    private val hasStorageAccess = MutableStateFlow(fileRepo.hasFullStorageAccess())
    private val activeTab = MutableStateFlow(HomeTab.ALL)
    private val selectedCategory = MutableStateFlow(FileCategory.ALL)
    private val sortOption = MutableStateFlow(SortOption.DATE_DESC)
    private val searchQuery = MutableStateFlow("")

    // Combine the file scan with tracked metadata (favorites, progress, last-opened)
    private val baseDataFlow = combine(
        scannedFiles,
        metaRepo.trackedDocumentsMap,
        metaRepo.recentDocuments,
        metaRepo.favoriteDocuments
    ) { scanned, trackedMap, recent, favorites ->
        // Update scanned items with their tracked state
        val mergedScanned = scanned.map { item ->
            val meta = trackedMap[item.uriString]
            // Scanned items with no tracked record pass through unchanged, keeping the values the
            // scan gave them.
            if (meta != null) {
                item.copy(
                    isFavorite = meta.isFavorite,
                    lastOpenedAt = meta.lastOpenedAt,
                    lastPage = meta.lastPage,
                    totalPages = meta.totalPages
                )
            } else {
                item
            }
        }
        // The recent and favorites lists are passed on as the repository emits them, not joined
        // with the scan.
        Triple(mergedScanned, recent, favorites)
    }

    /**
     * Bundling the four filter inputs into one value lets the outer combine take them as a single
     * flow.
     */
    private val filterFlow = combine(activeTab, selectedCategory, sortOption, searchQuery) { tab, category, sort, query ->
        FilterParams(tab, category, sort, query)
    }

    val uiState: StateFlow<HomeUiState> = combine(
        baseDataFlow,
        filterFlow,
        isLoading,
        hasStorageAccess
    ) { (scanned, recent, favorites), filters, loading, storageAccess ->
        // Calculate category counts
        val counts = mutableMapOf<FileCategory, Int>()
        // Counts come from the whole merged scan, ignoring tab, category and query: a scan of 3
        // PDFs and 2 images gives ALL=5 even while the Favorites tab shows 1.
        counts[FileCategory.ALL] = scanned.size
        FileCategory.entries.forEach { cat ->
            if (cat != FileCategory.ALL) {
                counts[cat] = scanned.count { it.category == cat }
            }
        }

        // Filter pool by active tab
        val tabPool = when (filters.tab) {
            HomeTab.ALL -> scanned
            // The Recent and Favorites pools come straight from the metadata repository, so they
            // can hold items the current scan lacks.
            HomeTab.RECENT -> recent
            HomeTab.FAVORITES -> favorites
        }

        // Filter by category
        val categoryFiltered = tabPool.filter { item ->
            filters.category == FileCategory.ALL || item.category == filters.category
        }

        // Filter by search query
        val searchFiltered = categoryFiltered.filter { item ->
            if (filters.query.isBlank()) true
            else {
                // The query is trimmed and matched without case against both name and extension,
                // so "  PDF " matches extension "pdf"; a blank query keeps every item.
                item.name.contains(filters.query.trim(), ignoreCase = true) ||
                item.extension.contains(filters.query.trim(), ignoreCase = true)
            }
        }

        // Sort items
        val sortedItems = if (filters.tab == HomeTab.RECENT && filters.sortOption == SortOption.DATE_DESC) {
             // For recent tab, sort by "last opened descending" (most recent first)
             searchFiltered.sortedByDescending { it.lastOpenedAt }
        } else {
             // Every other tab and sort pair, including Recent with a non-default sort, uses the
             // repository's ordering.
             fileRepo.sortItems(searchFiltered, filters.sortOption)
        }

        HomeUiState(
            isLoading = loading,
            hasFullStorageAccess = storageAccess,
            activeTab = filters.tab,
            selectedCategory = filters.category,
            sortOption = filters.sortOption,
            searchQuery = filters.query,
            displayedFiles = sortedItems,
            continueReading = recent.take(8), // Show top 8 recent items on Home screen
            categoryCounts = counts
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = HomeUiState()
    )

    init {
        refreshFiles()
    }

    fun refreshFiles() {
        viewModelScope.launch {
            isLoading.value = true
            hasStorageAccess.value = fileRepo.hasFullStorageAccess()
            val files = fileRepo.scanAllDeviceFiles()
            // Assigning the new list makes baseDataFlow, and with it uiState, recompute.
            scannedFiles.value = files
            isLoading.value = false
        }
    }

    fun selectTab(tab: HomeTab) { activeTab.value = tab }
    fun selectCategory(category: FileCategory) { selectedCategory.value = category }
    fun setSortOption(option: SortOption) { sortOption.value = option }
    fun setSearchQuery(query: String) { searchQuery.value = query }

    /**
     * No rescan follows; the change reaches uiState through the repository's metadata flows.
     */
    fun toggleFavorite(item: DocumentItem) {
        viewModelScope.launch {
            metaRepo.toggleFavorite(item)
        }
    }

    fun renameFile(item: DocumentItem, newName: String) {
        viewModelScope.launch {
            val renamed = fileRepo.renameFile(item, newName)
            // A null result leaves both the metadata and the scanned list untouched.
            if (renamed != null) {
                // Drop the old tracked record so no stale progress/favorite stays under the old uri
                metaRepo.removeRecord(item.uriString)
                // refreshFiles starts its own coroutine, so this one ends before the rescan
                // finishes.
                refreshFiles()
            }
        }
    }

    fun deleteFile(item: DocumentItem) {
        viewModelScope.launch {
            val deleted = fileRepo.deleteFile(item)
            // Only a successful delete clears the record and rescans; a false result changes
            // nothing.
            if (deleted) {
                metaRepo.removeRecord(item.uriString)
                refreshFiles()
            }
        }
    }

    fun createSampleFiles(onDone: (Int) -> Unit) {
        viewModelScope.launch {
            val sampleFiles = SampleFilesGenerator.generateSamplePack(app)
            // onDone runs right after the rescan is launched, before it completes, and gets the
            // number of generated files.
            refreshFiles()
            onDone(sampleFiles.size)
        }
    }

    /**
     * Equality is by value, so setting the same tab, category, sort and query again yields an
     * equal FilterParams.
     */
    private data class FilterParams(
        val tab: HomeTab,
        val category: FileCategory,
        val sortOption: SortOption,
        val query: String
    )
}
