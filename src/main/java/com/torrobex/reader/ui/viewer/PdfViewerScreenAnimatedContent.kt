/*
 * Lays out the viewer's top area as a column, with the app bar first and an animated search panel
 * below it. Nothing here writes state: the MutableState holders, scroll states and coroutine scope
 * pass on to the action bar and the search panel, which read and change them while the caller
 * keeps them. What shows depends on the document name, pageCount, the zero-based currentPage,
 * localFile, showSearchBar and activeEngine. Both child builders return a value that is called at
 * once, and the actions one gets the app bar's row scope as its receiver.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
        // Uses the surface colour at 0.96 alpha, so the bar is nearly but not fully opaque.
        val colors =
            TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f))
        TopAppBar(
            title = {
                Column {
                    // The name is cut to one line with an ellipsis, so a long file name cannot
                    // push the page indicator down.
                    Text(
                        text = document.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Before a page count is known it is 0, and this guard then hides the
                    // indicator instead of showing a count of zero.
                    if (pageCount > 0) {
                        // currentPage is zero-based, so index 0 of a 12-page file passes 1 and 12
                        // to the format string.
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
                    // The auto-mirrored arrow flips in right-to-left layouts, so back still points
                    // toward the leading edge.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.pdf_viewer_back),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            },
            actions = {
                // Print and share of the open file stand only in the overflow menu that these
                // actions open, so they need the local copy.
                localFile?.let {
                    // The returned lambda is called with this, the actions RowScope. With no
                    // localFile the whole block is skipped, so the search, bookmark and other
                    // action buttons are gone too, not just print and share.
                    PdfViewerTopBarActions(
                        activeEngine, isCurrentPageBookmarked, scope, app, document, context, showSearchBar,
                        currentPage, showAddBookmarkDialog, showOverflowMenu, it, showTocSheet, showBookmarksSheet,
                        showGoToPageDialog, zoomScale, panOffset, keepScreenOn, showInfoDialog
                    )(this)
                }
            },
            colors = colors
        )
        // Both conditions must hold. If the engine becomes null while showSearchBar stays true,
        // the panel animates out but the flag keeps its value, so the panel comes back once an
        // engine is present again.
        AnimatedVisibility(visible = showSearchBar.value && activeEngine != null) {
            // The panel gets both the list and pager states together with scrollMode, and decides
            // inside which one applies. Its builder is called with no arguments.
            PdfViewerScreenContent(
                activeEngine = activeEngine,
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
            )()
        }
    }
}
