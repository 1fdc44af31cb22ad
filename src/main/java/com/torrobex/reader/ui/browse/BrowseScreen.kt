package com.torrobex.reader.ui.browse

import android.os.Environment
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torrobex.reader.R
import com.torrobex.reader.data.model.SortOption
import com.torrobex.reader.ui.components.EmptyStateView
import com.torrobex.reader.ui.components.FileRow
import com.torrobex.reader.ui.components.StorageAccessCard
import com.torrobex.reader.util.FileUtils
import java.io.File

/**
 * The Browse tab: one folder at a time, folders first. A tap on a folder opens it; up (and the
 * system back) goes to its parent while that parent can be read; onOpen gets a file's URI string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseScreen(onOpen: (String) -> Unit) {
    val viewModel: BrowseViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    var showSortMenu by remember { mutableStateOf(false) }
    // Same test as BrowseViewModel.navigateUp, so back leaves the tab only where up cannot go.
    val canGoUp = state.currentDir.parentFile?.canRead() == true
    BackHandler(enabled = canGoUp) { viewModel.navigateUp() }

    val quickFolders = listOf(
        R.string.folder_downloads to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        R.string.folder_documents to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        R.string.folder_dcim to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
        R.string.folder_torrobex to FileUtils.getTorroBexOutputDir(context),
        R.string.folder_internal to Environment.getExternalStorageDirectory(),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(state.currentDir.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    if (canGoUp) IconButton(onClick = { viewModel.navigateUp() }) { Icon(Icons.Rounded.ArrowUpward, null) }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                    Box {
                        IconButton(onClick = { showSortMenu = true }) {
                            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.sort_by))
                        }
                        DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                            SortOption.entries.forEach { option ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            stringResource(option.labelRes),
                                            color = if (option == state.sortOption) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                                        )
                                    },
                                    onClick = { viewModel.setSortOption(option); showSortMenu = false }
                                )
                            }
                        }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (!state.hasFullStorageAccess) item { StorageAccessCard(onGranted = viewModel::refresh) }
            item {
                Column {
                    Text(stringResource(R.string.quick_folders), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        quickFolders.forEach { (label, dir) ->
                            AssistChip(onClick = { viewModel.openDirectory(dir) }, label = { Text(stringResource(label)) })
                        }
                    }
                }
            }
            when {
                state.isLoading -> item {
                    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                state.items.isEmpty() -> item { EmptyStateView(stringResource(R.string.empty_folder)) }
                else -> items(state.items, key = { it.uriString }) { item ->
                    FileRow(
                        item = item,
                        onOpen = { if (item.isDirectory) viewModel.openDirectory(File(item.path)) else onOpen(item.uriString) },
                        onToggleFavorite = { viewModel.toggleFavorite(item) },
                        onRename = { viewModel.renameFile(item, it) },
                        onDelete = { viewModel.deleteFile(item) }
                    )
                }
            }
        }
    }
}
