/*
 * Shows every stored bookmark as a card, built from two repository flows collected as Compose
 * state, so the list redraws whenever either flow emits. Each card joins the bookmark's document
 * name with the shared bookmark row from the viewer, which gets this screen's coroutine scope, the
 * app and that document's page count. Tapping a card passes only the bookmark's document URI and
 * page index up to the caller, which decides how to open them. Until the bookmark flow emits
 * anything, the screen sees an empty list and shows the empty state.
 */
package com.torrobex.reader.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.ui.components.EmptyStateView
import com.torrobex.reader.ui.viewer.BackNavigationIcon
import com.torrobex.reader.ui.viewer.BookmarkPageRowContent

/**
 * Every bookmark of every document, by document name and page. Tapping one opens its document at
 * that page; each row's delete button removes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(onNavigateBack: () -> Unit, onOpenBookmark: (uriString: String, page: Int) -> Unit) {
    // The cast assumes the application object is a TorroBexApp; any other Application class makes
    // this line throw ClassCastException.
    val app = LocalContext.current.applicationContext as TorroBexApp
    // This scope lives only while the screen is in composition, and it is handed to every row, so
    // work a row launches is cancelled when the screen is left.
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so the first frame shows the empty state until the repository
    // delivers its first value.
    val bookmarks by app.metadataRepository.allBookmarks.collectAsState(initial = emptyList())
    // Page counts come from the tracked documents; an untracked one shows 0.
    val tracked by app.metadataRepository.trackedDocumentsMap.collectAsState(initial = emptyMap())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tool_bookmarks), fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onNavigateBack) },
            )
        }
    ) { padding ->
        if (bookmarks.isEmpty()) {
            // The Box applies the scaffold padding, which keeps the empty message from sitting
            // under the top bar.
            Box(Modifier.padding(padding)) { EmptyStateView(stringResource(R.string.pdf_no_bookmarks)) }
        } else LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by bookmark id lets Compose keep each row with its own bookmark when
            // another one is deleted and the list shifts.
            items(bookmarks, key = { it.id }) { bookmark ->
                Card(onClick = { onOpenBookmark(bookmark.documentUri, bookmark.pageIndex) }, modifier = Modifier.fillMaxWidth()) {
                    Text(bookmark.documentName, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp), fontWeight = FontWeight.Bold)
                    // The total is looked up per row by document URI, so two bookmarks of the same
                    // document always show the same page count.
                    BookmarkPageRowContent(scope, app, bookmark, tracked[bookmark.documentUri]?.totalPages ?: 0)
                }
            }
        }
    }
}
