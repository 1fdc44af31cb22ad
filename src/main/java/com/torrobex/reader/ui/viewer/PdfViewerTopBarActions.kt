/*
 * Renders the PDF viewer's top-bar actions: search, bookmark and an overflow menu. Each action
 * works by writing shared Compose state rather than by returning values. The class is built with
 * the current engine and bookmark flag, then invoked inside a composable row. The bookmark button
 * either opens the add dialog or launches a coroutine on the given scope that shows a toast and
 * deletes the page's bookmarks through the app's metadata repository. The private helpers only
 * pick icons and localized descriptions.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.PdfDocumentEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState fields are shared objects, so flipping one here is seen by any other code
 * holding the same state. The plain fields are values fixed when the instance was built.
 */
internal class PdfViewerTopBarActions(
    private val activeEngine: PdfDocumentEngine?,
    private val isCurrentPageBookmarked: Boolean,
    private val scope: CoroutineScope,
    private val app: TorroBexApp,
    private val document: DocumentItem,
    private val context: Context,
    private val showSearchBar: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val showAddBookmarkDialog: MutableState<Boolean>,
    private val showOverflowMenu: MutableState<Boolean>,
    private val localFile: File,
    private val showTocSheet: MutableState<Boolean>,
    private val showBookmarksSheet: MutableState<Boolean>,
    private val showGoToPageDialog: MutableState<Boolean>,
    private val zoomScale: MutableFloatState,
    private val panOffset: MutableState<Offset>,
    private val keepScreenOn: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With no engine, nothing is emitted and the bar shows no actions.
        if (activeEngine != null) {
            // Each tap flips the flag, so a second tap hides the search bar again.
            IconButton(onClick = { showSearchBar.value = !showSearchBar.value }) { searchIcon() }
            IconButton(onClick = {
                onBookmarkClick(isCurrentPageBookmarked, scope, app, document, context, currentPage, showAddBookmarkDialog)
            }) { bookmarkIcon(isCurrentPageBookmarked) }
            // The Box gives the DropdownMenu the more button as its anchor, so the menu opens at
            // that button.
            Box {
                IconButton(onClick = { showOverflowMenu.value = true }) { moreIcon() }
                DropdownMenu(
                    expanded = showOverflowMenu.value,
                    onDismissRequest = { showOverflowMenu.value = false }
                ) {
                    // A fresh content object is built on every recomposition and called with the
                    // menu's column scope. It gets the same state holders, so its items can close
                    // the menu and open sheets or dialogs.
                    PdfViewerOverflowMenuContent(context, localFile, document, showOverflowMenu, showTocSheet, showBookmarksSheet, showGoToPageDialog, zoomScale, panOffset, keepScreenOn, showInfoDialog)(this)
                }
            }
        }
    }

    // A bookmarked page is handled in the background; otherwise the add-bookmark dialog opens.
    private fun onBookmarkClick(
        isCurrentPageBookmarked: Boolean,
        scope: CoroutineScope,
        app: TorroBexApp,
        document: DocumentItem,
        context: Context,
        currentPage: MutableIntState,
        showAddBookmarkDialog: MutableState<Boolean>
    ) {
        // The branch uses the flag captured when this instance was built, not a value re-read at
        // click time.
        if (isCurrentPageBookmarked) scope.launch { toggleBookmark(app, document, context, currentPage) }
        else showAddBookmarkDialog.value = true
    }
}

@Composable
private fun searchIcon() {
    Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.pdf_viewer_search))
}

// The filled icon marks the current page as bookmarked.
@Composable
private fun bookmarkIcon(isCurrentPageBookmarked: Boolean) {
    Icon(
        if (isCurrentPageBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = stringResource(R.string.pdf_viewer_bookmark)
    )
}

@Composable
private fun moreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.pdf_viewer_more))
}

/**
 * Removes the bookmarks on the current page; the top bar calls it only for a bookmarked page, and
 * an unmarked page gets its bookmark through the add dialog. The message shows at once.
 */
internal suspend fun toggleBookmark(app: TorroBexApp, document: DocumentItem, context: Context, currentPage: MutableIntState) {
    Toast.makeText(context, R.string.pdf_bookmark_removed, Toast.LENGTH_SHORT).show()
    // The page number is read when this line runs inside the coroutine, not when the button was
    // tapped.
    app.metadataRepository.deleteBookmarkAtPage(document.uriString, currentPage.intValue)
}
