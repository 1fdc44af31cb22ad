/*
 * Drives the file browser screen by choosing a start folder from storage access, listing and
 * sorting folders through fileRepo, and publishing each step as a BrowseUiState in one StateFlow.
 * Favorite, rename and delete run in viewModelScope and end by calling refresh, which relists
 * currentDir.
 */
package com.torrobex.reader.ui.browse

import android.app.Application
import android.os.Environment

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.model.SortOption
import com.torrobex.reader.util.FileUtils

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the internal File Browser screen.
 *
 * The repositories are obtained from the Application object (AndroidViewModel).
 */
class BrowseViewModel(application: Application) : AndroidViewModel(application) {

    private val app              = application as TorroBexApp
    private val fileRepo         = app.fileRepository
    private val metaRepo         = app.metadataRepository

    /**
     * Chosen once at construction: the public Downloads folder with full access, otherwise the
     * app's own output folder; a later change of access does not move it.
     */
    private val defaultRoot: File = if (fileRepo.hasFullStorageAccess()) {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    } else {
        FileUtils.getTorroBexOutputDir(app)
    }

    private val _uiState = MutableStateFlow(
        BrowseUiState(
            currentDir = defaultRoot,
            hasFullStorageAccess = fileRepo.hasFullStorageAccess()
        )
    )
    val uiState: StateFlow<BrowseUiState> = _uiState.asStateFlow()

    init {
        openDirectory(defaultRoot)
    }

    /** The listing under way; a newer open cancels it, so it never lands under another folder. */
    private var listing: Job? = null

    fun openDirectory(dir: File) {
        listing?.cancel()
        listing = viewModelScope.launch {
            // Access is re-read on each open, so this flag can change while defaultRoot stays
            // fixed; isLoading stays true until the sorted items below are stored.
            _uiState.update { it.copy(currentDir = dir, isLoading = true, hasFullStorageAccess = fileRepo.hasFullStorageAccess()) }
            val raw    = fileRepo.listDirectory(dir)
            // The sort option is read after listDirectory returns, so a setSortOption made while
            // listing is applied to this result.
            val sorted = fileRepo.sortItems(raw, _uiState.value.sortOption)
            _uiState.update { it.copy(items = sorted, isLoading = false) }
        }
    }

    fun navigateUp(): Boolean {
        // Returns false with no state change at the file-system root or when the parent cannot be
        // read.
        val parent = _uiState.value.currentDir.parentFile ?: return false
        if (!parent.canRead()) return false
        openDirectory(parent)
        return true
    }

    fun setSortOption(option: SortOption) {
        // Re-sorts the items already shown without relisting the folder.
        _uiState.update { it.copy(sortOption = option, items = fileRepo.sortItems(it.items, option)) }
    }

    fun refresh() = openDirectory(_uiState.value.currentDir)

    fun toggleFavorite(item: DocumentItem) {
        viewModelScope.launch {
            metaRepo.toggleFavorite(item)
            refresh()
        }
    }

    fun renameFile(item: DocumentItem, newName: String) {
        viewModelScope.launch {
            // A null result from renameFile ends here, leaving metadata and the listing unchanged.
            fileRepo.renameFile(item, newName) ?: return@launch
            metaRepo.removeRecord(item.uriString)
            refresh()
        }
    }

    fun deleteFile(item: DocumentItem) {
        viewModelScope.launch {
            // Metadata is dropped and the folder relisted only when the delete reports success.
            val ok = fileRepo.deleteFile(item)
            if (ok) {
                metaRepo.removeRecord(item.uriString)
                refresh()
            }
        }
    }
}
