/*
 * Supplies the home top app bar's action icons: a refresh button that calls refreshFiles, and a
 * sort button that opens a dropdown listing every SortOption. Whether the menu is open lives in
 * the caller-owned showSortMenu state. Opening, dismissing and choosing an entry all write that
 * shared state. The current sort is read from uiState so the selected entry is drawn in the
 * primary color and bold.
 */
package com.torrobex.reader.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torrobex.reader.R
import com.torrobex.reader.data.model.SortOption

internal class TopAppBarActions(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val showSortMenu: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = remember(viewModel) { { viewModel.refreshFiles() } }) {
            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.home_refresh))
        }
        // The Box wraps both the sort button and the DropdownMenu, so the menu pops up anchored at
        // the sort button's position.
        Box {
            IconButton(onClick = remember { { showSortMenu.value = true } }) {
                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.home_sort))
            }
            DropdownMenu(expanded = showSortMenu.value, onDismissRequest = remember { { showSortMenu.value = false } }) {
                // Entries appear in SortOption declaration order, and each one compares itself
                // against uiState.sortOption whenever it recomposes.
                SortOption.entries.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            val isSelected = option == uiState.value.sortOption
                            Text(
                                text = stringResource(option.labelRes),
                                color = if (isSelected) 
                                    MaterialTheme.colorScheme.primary 
                                else 
                                    MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = remember(viewModel, option) {
                            {
                                viewModel.setSortOption(option)
                                // Closing the menu right after setting the option means every pick
                                // dismisses it; keying remember on viewModel and option gives each
                                // entry its own stable lambda.
                                showSortMenu.value = false
                            }
                        }
                    )
                }
            }
        }
    }
}
