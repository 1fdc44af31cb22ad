/*
 * Shows a PDF in a scrolling list or a pager, with a password prompt, bookmarks, a table of
 * contents, page jumps, search and reading colour modes. PdfViewerScreen keeps all of this as
 * remembered MutableState objects and passes them to PdfViewerScreenBoxContent in the full-size
 * box and to PdfViewerScreenAnimatedContent in the fading top area, so these read and write the
 * same values. Opening runs in an effect keyed on the password, so each password typed reopens the
 * file. Once pages exist, one effect aligns the list or pager with currentPage and then follows
 * scrolling, and another stores each page as progress. jumpToPage is the common way dialogs and
 * sheets move to a page.
 */
package com.torrobex.reader.ui.viewer

import android.app.Activity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfMetadata
import com.torrobex.reader.engine.PdfOpenResult
import com.torrobex.reader.engine.PdfOutlineEntry
import com.torrobex.reader.engine.PdfSearchResult
import com.torrobex.reader.ui.components.DetailRow
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * PDF viewer. Opens [localFile] (asking for the password of an encrypted file), starts at
 * [initialPage] and owns the state that its top bar, body, toolbar, dialogs and sheets share. The
 * page shown and the page count are stored as reading progress, and the engine closes when the
 * screen leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfViewerScreen(document: DocumentItem, localFile: File, initialPage: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Repositories and user preferences are reached through this application instance.
    val app = context.applicationContext as TorroBexApp
    // Tied to this composition, so jumps and bookmark saves launched here are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()

    // Kept as MutableState objects rather than delegated vars because they are passed whole to
    // helpers such as jumpToPage, which write through them.
    val engineState = remember { mutableStateOf<PdfDocumentEngine?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val metadata = remember { mutableStateOf<PdfMetadata?>(null) }
    val outlineItems = remember { mutableStateOf(emptyList<PdfOutlineEntry>()) }
    // Null opens without a password; each password typed into the dialog opens the file again.
    val password = remember { mutableStateOf<String?>(null) }
    // Typing changes only this value; Unlock copies it into password, which is what triggers a new
    // open.
    val passwordInput = remember { mutableStateOf("") }
    val showPasswordDialog = remember { mutableStateOf(false) }
    // Set by a WrongPassword result and shown as an error under the password field.
    val passwordWrong = remember { mutableStateOf(false) }

    // Zero-based. A negative initialPage becomes 0 here and is replaced by the stored last page
    // once the file opens.
    val currentPage = remember { mutableIntStateOf(initialPage.coerceAtLeast(0)) }
    val scrollMode = remember { mutableStateOf(PdfScrollMode.VERTICAL) }
    val readingMode = remember { mutableStateOf(PdfReadingMode.NORMAL) }
    val keepScreenOn = remember { mutableStateOf(false) }
    // Zoom and pan are passed to both the body and the bars, which share them.
    val zoomScale = remember { mutableFloatStateOf(1f) }
    val panOffset = remember { mutableStateOf(Offset.Zero) }
    val showToolbars = remember { mutableStateOf(true) }

    // Flags for each dialog, sheet and menu; the bars set them and the blocks at the end of this
    // function show what they open.
    val showSearchBar = remember { mutableStateOf(false) }
    val showAddBookmarkDialog = remember { mutableStateOf(false) }
    val showOverflowMenu = remember { mutableStateOf(false) }
    val showTocSheet = remember { mutableStateOf(false) }
    val showBookmarksSheet = remember { mutableStateOf(false) }
    val showGoToPageDialog = remember { mutableStateOf(false) }
    val showInfoDialog = remember { mutableStateOf(false) }

    // Search state is held here and used only by the bars' content.
    val searchQuery = remember { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val searchResults = remember { mutableStateOf(emptyList<PdfSearchResult>()) }
    val searchExecuted = remember { mutableStateOf(false) }

    // Read each composition; pageCount stays 0 until the engine opens, which holds back the scroll
    // and progress effects.
    val engine = engineState.value
    val pageCount = engine?.pageCount ?: 0
    val listState = rememberLazyListState()
    // The page-count lambda reads pageCount, so the pager grows from 0 pages once the engine
    // arrives.
    val pagerState = rememberPagerState { pageCount }
    // Keyed on the document URI, so the bookmark flow is built once per document rather than on
    // each recomposition.
    val bookmarks by remember(document.uriString) {
        app.metadataRepository.bookmarksForDocument(document.uriString)
    }.collectAsState(initial = emptyList())
    // Recomputed from the list; for example a bookmark with pageIndex 4 marks the fifth page as
    // bookmarked.
    val isCurrentPageBookmarked = bookmarks.any { it.pageIndex == currentPage.intValue }

    // Settings give the starting scroll mode, night reading and keep-screen-on.
    LaunchedEffect(Unit) {
        // first() takes a single settings value, so later changes to settings do not reach an open
        // viewer.
        val settings = app.userPreferences.settingsFlow.first()
        scrollMode.value = settings.defaultScrollMode
        if (settings.defaultNightReading) readingMode.value = PdfReadingMode.NIGHT
        keepScreenOn.value = settings.keepScreenOn
    }

    // Keyed on the password as well as the file, so setting password from the dialog reopens the
    // file; each result sets one state.
    LaunchedEffect(localFile, password.value) {
        isLoading.value = true
        // Suspends until the engine reports success, a password request, a wrong password or an
        // error.
        val res = PdfDocumentEngine.open(localFile, password.value)
        isLoading.value = false
        when (res) {
            is PdfOpenResult.Success -> {
                showPasswordDialog.value = false
                // A route without a page (-1) starts at the stored last page, before the pages show.
                if (initialPage < 0) app.metadataRepository.getTrackedDocument(document.uriString)?.let { currentPage.intValue = it.lastPage }
                // Set after currentPage is chosen, because pageCount leaving 0 starts the scroll
                // effect, which scrolls to currentPage.
                engineState.value = res.engine
                // Receives the open result and the metadata and outline states.
                loadPdfDetails(res, metadata, outlineItems)
            }
            // Shows the dialog; Unlock then sets password, and this effect runs again.
            PdfOpenResult.PasswordRequired -> showPasswordDialog.value = true
            is PdfOpenResult.WrongPassword -> passwordWrong.value = true
            is PdfOpenResult.Error -> errorMessage.value = res.message
        }
    }

    // The current page follows the list or the pager. A new scroll mode first brings its own
    // state to the current page, which is also how the document opens at initialPage. A list that
    // can scroll no further shows the last page, though the page before it may still be first.
    LaunchedEffect(scrollMode.value, pageCount) {
        // Nothing to align or follow before the engine has pages.
        if (pageCount == 0) return@LaunchedEffect
        val vertical = scrollMode.value == PdfScrollMode.VERTICAL
        // These calls suspend until the scroll is done, so the collector below starts from the
        // aligned position instead of writing the old scroll spot back into currentPage.
        if (vertical) listState.scrollToItem(currentPage.intValue) else pagerState.scrollToPage(currentPage.intValue)
        // Emits each time the values read inside change; it runs until a new scroll mode or page
        // count cancels and restarts the effect.
        snapshotFlow {
            when {
                !vertical -> pagerState.currentPage
                // Example: with 10 pages and the list scrolled to its end, the first visible item
                // may be 8 but the current page becomes 9. The item-count check keeps the last
                // page from being reported before the list has laid out any items.
                listState.layoutInfo.totalItemsCount > 0 && !listState.canScrollForward -> pageCount - 1
                else -> listState.firstVisibleItemIndex
            }
        }.collect { currentPage.intValue = it }
    }

    // Stored for Home's Continue reading.
    LaunchedEffect(currentPage.intValue, pageCount) {
        // Skips the write while nothing is open.
        if (pageCount > 0) {
            // Runs on every page change, so each page passed while scrolling is written.
            app.metadataRepository.updateReadingProgress(document.uriString, currentPage.intValue, pageCount)
        }
    }

    // Null when the context is not an Activity, and the flag calls below then do nothing.
    val window = (context as? Activity)?.window
    DisposableEffect(keepScreenOn.value) {
        // The flag is added only while the setting is on; the returned KeepScreenOnDisposable gets
        // the same window for its dispose step.
        if (keepScreenOn.value) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }
    // Keyed on Unit, so EngineCloseDisposable is created once and disposed only when the screen
    // leaves. It receives the state rather than the engine, which is only set later.
    DisposableEffect(Unit) { EngineCloseDisposable(engineState) }

    // Recomputed each composition and passed to the body; null draws pages unchanged.
    val pageColorFilter = when (readingMode.value) {
        PdfReadingMode.NORMAL -> null
        // Inverts the page, so white paper turns black and black text white.
        PdfReadingMode.NIGHT -> ColorFilter.colorMatrix(
            ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        )
        // The usual sepia weights turn the page warm brown.
        PdfReadingMode.SEPIA -> ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    0.393f, 0.769f, 0.189f, 0f, 0f, 0.349f, 0.686f, 0.168f, 0f, 0f,
                    0.272f, 0.534f, 0.131f, 0f, 0f, 0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }
    // Binds the current states, so dialogs and sheets only pass a zero-based page index.
    val jump = { pageIndex: Int -> jumpToPage(pageCount, scope, currentPage, listState, pagerState, scrollMode, pageIndex) }

    // The bars are drawn over the page and a tap on the page hides or shows them.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The body fills the whole box and the top bars are drawn over it.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            with(
                PdfViewerScreenBoxContent(
                    engine, pageCount, listState, pageColorFilter, pagerState, zoomScale, panOffset, isLoading,
                    errorMessage, showToolbars, scrollMode, scope, currentPage, showGoToPageDialog, readingMode
                )
            ) { Content() }
        }
        // The bars fade in and out as showToolbars changes.
        AnimatedVisibility(
            visible = showToolbars.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PdfViewerScreenAnimatedContent(
                engine, document, pageCount, currentPage, onBack, isCurrentPageBookmarked, scope, app, context,
                showSearchBar, showAddBookmarkDialog, showOverflowMenu, localFile, showTocSheet, showBookmarksSheet,
                showGoToPageDialog, zoomScale, panOffset, keepScreenOn, showInfoDialog, listState, pagerState,
                searchQuery, isSearching, searchResults, searchExecuted, scrollMode
            )
        }
    }

    // Cancelling the password leaves the viewer, since nothing can be shown without it.
    if (showPasswordDialog.value) {
        // Both dismissing and Cancel call onBack instead of only closing the dialog.
        AlertDialog(
            onDismissRequest = onBack,
            title = { Text(stringResource(R.string.pdf_password_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.pdf_password_desc))
                    OutlinedTextField(
                        value = passwordInput.value,
                        onValueChange = { passwordInput.value = it },
                        label = { Text(stringResource(R.string.pdf_password_hint)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    // Set after a wrong password and shown under the field.
                    if (passwordWrong.value) {
                        Text(stringResource(R.string.pdf_password_wrong), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { password.value = passwordInput.value }) { Text(stringResource(R.string.pdf_unlock)) }
            },
            dismissButton = { TextButton(onClick = onBack) { Text(stringResource(R.string.cancel)) } }
        )
    }

    if (showAddBookmarkDialog.value) {
        // Remembered inside the if, so the note starts empty each time the dialog opens.
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddBookmarkDialog.value = false },
            title = { Text(stringResource(R.string.pdf_add_bookmark)) },
            text = {
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    label = { Text(stringResource(R.string.pdf_bookmark_note_hint)) }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showAddBookmarkDialog.value = false
                    Toast.makeText(context, R.string.pdf_bookmark_added, Toast.LENGTH_SHORT).show()
                    scope.launch {
                        // Stores the page current when the coroutine runs; the toast shows before
                        // the save finishes.
                        app.metadataRepository.addBookmark(document.uriString, document.name, currentPage.intValue, note.value)
                    }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = { showAddBookmarkDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    if (showGoToPageDialog.value) {
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        val input = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showGoToPageDialog.value = false },
            title = { Text(stringResource(R.string.pdf_go_to_page)) },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    label = { Text(stringResource(R.string.pdf_page_number_hint)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showGoToPageDialog.value = false
                    // The number typed is one-based; anything that is not a number does nothing.
                    input.value.trim().toIntOrNull()?.let { jump(it - 1) }
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showGoToPageDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // Lists the outline read when the file opened; tapping an entry closes the sheet and jumps to
    // its page.
    if (showTocSheet.value) {
        ModalBottomSheet(onDismissRequest = { showTocSheet.value = false }) {
            Text(stringResource(R.string.pdf_toc), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            // The list below is still shown, empty, under this message.
            if (outlineItems.value.isEmpty()) Text(stringResource(R.string.pdf_no_toc), Modifier.padding(16.dp))
            LazyColumn {
                items(outlineItems.value) { entry ->
                    // Each outline level indents its title one step further.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                showTocSheet.value = false
                                // Goes through jumpToPage, so an outline page outside the document
                                // is clamped.
                                jump(entry.pageIndex)
                            }
                            .padding(start = 16.dp + 16.dp * entry.level, end = 16.dp, top = 12.dp, bottom = 12.dp)
                    ) {
                        Text(entry.title, Modifier.weight(1f))
                        // Shown one-based, so pageIndex 0 reads as 1.
                        Text("${entry.pageIndex + 1}", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }

    if (showBookmarksSheet.value) {
        ModalBottomSheet(onDismissRequest = { showBookmarksSheet.value = false }) {
            Text(stringResource(R.string.pdf_bookmarks), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            if (bookmarks.isEmpty()) Text(stringResource(R.string.pdf_no_bookmarks), Modifier.padding(16.dp))
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by bookmark id, so rows keep their identity when the flow sends a changed
                // list.
                items(bookmarks, key = { it.id }) { entity ->
                    Card(
                        Modifier.fillMaxWidth().clickable {
                            showBookmarksSheet.value = false
                            // The sheet closes first, then the list or pager moves to the
                            // bookmarked page.
                            jump(entity.pageIndex)
                        }
                    ) { BookmarkPageRowContent(scope, app, entity, pageCount) }
                }
            }
        }
    }

    if (showInfoDialog.value) {
        // Null until the details are loaded; each row below then falls back to an empty or default
        // value.
        val info = metadata.value
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            title = { Text(stringResource(R.string.pdf_viewer_document_info)) },
            text = {
                Column {
                    // A missing or blank title falls back to the file name.
                    DetailRow(stringResource(R.string.detail_name), info?.title.orEmpty().ifBlank { document.name })
                    DetailRow(stringResource(R.string.detail_author), info?.author.orEmpty())
                    DetailRow(stringResource(R.string.detail_pages), pageCount.toString())
                    DetailRow(
                        stringResource(R.string.detail_encrypted),
                        stringResource(if (info?.isEncrypted == true) R.string.yes else R.string.no)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showInfoDialog.value = false }) { Text(stringResource(R.string.close)) }
            }
        )
    }
}

/**
 * Moves the list or the pager, whichever the scroll mode shows, to [targetPageIndex], kept within
 * the document, and makes it the current page at once.
 */
internal fun jumpToPage(
    pageCount: Int,
    scope: CoroutineScope,
    currentPageState: MutableIntState,
    listState: LazyListState,
    pagerState: PagerState,
    scrollModeState: MutableState<PdfScrollMode>,
    targetPageIndex: Int,
) {
    // Clamped to the document: with 10 pages, -1 becomes 0 and 25 becomes 9.
    val target = targetPageIndex.coerceIn(0, pageCount - 1)
    // Set before the scroll so the indicator and bookmark state change at once, without waiting
    // for the scroll.
    currentPageState.intValue = target
    scope.launch {
        // Moves whichever state the current scroll mode shows, read when the coroutine runs.
        if (scrollModeState.value == PdfScrollMode.VERTICAL) listState.scrollToItem(target) else pagerState.scrollToPage(target)
    }
}
