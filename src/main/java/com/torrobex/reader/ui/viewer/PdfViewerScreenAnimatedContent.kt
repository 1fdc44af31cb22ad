package com.torrobex.reader.ui.viewer

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfSearchResult
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Top chrome of the PDF viewer: the app bar with title, back navigation and actions,
 * followed by the search bar, which is only shown while search is open and an engine is available.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnimatedVisibilityScope.PdfViewerScreenAnimatedContent(
    activeEngine: PdfDocumentEngine?,
    document: DocumentItem,
    pageCount: Int,
    currentPage: MutableIntState,
    onBack: () -> Unit,
    isCurrentPageBookmarked: Boolean,
    scope: CoroutineScope,
    app: TorroBexApp,
    context: Context,
    showSearchBar: MutableState<Boolean>,
    showAddBookmarkDialog: MutableState<Boolean>,
    showOverflowMenu: MutableState<Boolean>,
    localFile: File?,
    showTocSheet: MutableState<Boolean>,
    showBookmarksSheet: MutableState<Boolean>,
    showGoToPageDialog: MutableState<Boolean>,
    zoomScale: MutableFloatState,
    panOffset: MutableState<Offset>,
    keepScreenOn: MutableState<Boolean>,
    showInfoDialog: MutableState<Boolean>,
    listState: LazyListState,
    pagerState: PagerState,
    searchQuery: MutableState<String>,
    isSearching: MutableState<Boolean>,
    searchResults: MutableState<List<PdfSearchResult>>,
    searchExecuted: MutableState<Boolean>,
    scrollMode: MutableState<PdfScrollMode>,
) {
    Column {
        val colors =
            TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f))
        TopAppBar(
            title = {
                Column {
                    // A single ellipsized line keeps a long title from pushing the action icons
                    // off the bar.
                    Text(
                        text = document.displayTitle,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With no pages the indicator is left out entirely, so it never reads as page
                    // 1 of 0.
                    if (pageCount > 0) {
                        // currentPage is zero-based, so index 0 of a 12-page document shows 1 and
                        // 12.
                        Text(
                            text = stringResource(
                                R.string.pdf_viewer_page_indicator,
                                currentPage.intValue + 1,
                                pageCount
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.pdf_viewer_back),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            },
            actions = {
                if (activeEngine != null) {
                    // Bookmark and search only appear once an engine exists, and stay disabled
                    // while the document reports no pages. The filled icon marks the current page
                    // as bookmarked, but a tap opens the add dialog either way.
                    IconButton(enabled = pageCount > 0, onClick = { showAddBookmarkDialog.value = true }) {
                        Icon(
                            imageVector = if (isCurrentPageBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = stringResource(R.string.pdf_viewer_bookmark),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Tapping again closes the search bar, because this flips the same flag that
                    // drives its visibility below.
                    IconButton(enabled = pageCount > 0, onClick = { showSearchBar.value = !showSearchBar.value }) {
                        Icon(
                            imageVector = Icons.Outlined.Search,
                            contentDescription = stringResource(R.string.pdf_viewer_search),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                Box {
                    IconButton(onClick = { showOverflowMenu.value = true }) {
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = stringResource(R.string.pdf_viewer_more),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Expansion follows showOverflowMenu alone, so every exit path, including
                    // dismissal, must set it back to false.
                    DropdownMenu(
                        expanded = showOverflowMenu.value,
                        onDismissRequest = { showOverflowMenu.value = false }
                    ) {
                        // Without an engine the menu offers only sharing, since the other items
                        // all act on an open document.
                        if (activeEngine == null) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_share)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    context.startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).apply {
                                                // The share intent carries the title as text
                                                // alongside the PDF type.
                                                type = "application/pdf"
                                                putExtra(Intent.EXTRA_TEXT, document.displayTitle)
                                                // NEW_TASK lets startActivity work when context is
                                                // not an Activity.
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            },
                                            null
                                        )
                                    )
                                }
                            )
                        } else {
                            // Each item closes the menu before raising its own flag, so the menu
                            // is not left expanded over the sheet or dialog.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_toc)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    showTocSheet.value = true
                                }
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_bookmarks)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    showBookmarksSheet.value = true
                                }
                            )
                            // Go to page stays disabled with zero pages, since there is no valid
                            // target.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_go_to_page)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    showGoToPageDialog.value = true
                                },
                                enabled = pageCount > 0
                            )
                            // Scale and pan are reset together, because a leftover pan offset
                            // would leave the page shifted at scale 1.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_reset_zoom)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    zoomScale.floatValue = 1f
                                    panOffset.value = Offset.Zero
                                }
                            )
                            // This only flips the state. KeepScreenOnDisposable clears the window
                            // flag when its effect is disposed.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_keep_screen_on)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    keepScreenOn.value = !keepScreenOn.value
                                }
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.pdf_viewer_document_info)) },
                                onClick = {
                                    showOverflowMenu.value = false
                                    showInfoDialog.value = true
                                }
                            )
                        }
                    }
                }
            },
            colors = colors
        )
        // The bar needs both the open flag and a non-null engine, so a flag left true while no
        // engine exists shows nothing.
        AnimatedVisibility(visible = showSearchBar.value && activeEngine != null) {
            PdfViewerSearchBar(
                engine = activeEngine,
                scope = scope,
                pageCount = pageCount,
                listState = listState,
                pagerState = pagerState,
                searchQuery = searchQuery,
                isSearching = isSearching,
                searchResults = searchResults,
                searchExecuted = searchExecuted,
                showSearchBar = showSearchBar,
                currentPage = currentPage,
                scrollMode = scrollMode
            )
        }
    }
}
