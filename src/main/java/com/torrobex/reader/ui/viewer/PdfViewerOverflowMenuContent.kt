/*
 * Builds the PDF viewer's overflow dropdown entries as a callable object whose composable invoke
 * is run inside a dropdown menu's column content. Every piece of state it touches comes from the
 * caller, and so does the file, the document and the context. A click either writes to those
 * holders (hiding the menu, raising a sheet or dialog flag, resetting zoom and pan, or toggling
 * keep-screen-on) or passes the document to the print or share helpers. The caller must observe
 * the flags and show the matching sheet or dialog.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.PdfPrintHelper
import com.torrobex.reader.util.FileUtils
import java.io.File

/**
 * Holds no state of its own, so the menu's entries always reflect whatever the shared holders
 * contain at composition time.
 */
internal class PdfViewerOverflowMenuContent(
    private val context: Context,
    private val localFile: File,
    private val document: DocumentItem,
    private val showOverflowMenu: MutableState<Boolean>,
    private val showTocSheet: MutableState<Boolean>,
    private val showBookmarksSheet: MutableState<Boolean>,
    private val showGoToPageDialog: MutableState<Boolean>,
    private val zoomScale: MutableFloatState,
    private val panOffset: MutableState<Offset>,
    private val keepScreenOn: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>,
) {
    // Overflow menu entries; each entry closes the menu before acting.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(text = { Text("Table of contents") }, onClick = {
            showOverflowMenu.value = false
            showTocSheet.value = true
        }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) })
        DropdownMenuItem(text = { Text("Bookmarks") }, onClick = {
            showOverflowMenu.value = false
            showBookmarksSheet.value = true
        }, leadingIcon = { Icon(Icons.Filled.Bookmark, contentDescription = null) })
        DropdownMenuItem(text = { Text("Go to page") }, onClick = {
            showOverflowMenu.value = false
            showGoToPageDialog.value = true
        })
        // Reset is only offered once the page is noticeably zoomed in.
        if (zoomScale.floatValue > 1.05f) {
            // Scale and pan are reset together so that no offset left over from the zoomed view
            // remains once the page is back at 1.0.
            DropdownMenuItem(text = { Text("Reset zoom") }, onClick = {
                showOverflowMenu.value = false
                zoomScale.floatValue = 1.0f
                panOffset.value = Offset.Zero
            }, leadingIcon = { Icon(Icons.Filled.ZoomOut, contentDescription = null) })
        }
        // Print works from the local copy of the file, with the document name passed along with
        // it.
        DropdownMenuItem(text = { Text("Print") }, onClick = {
            showOverflowMenu.value = false
            PdfPrintHelper.printPdfFile(
                context,
                localFile,
                document.name
            )
        }, leadingIcon = { Icon(Icons.Filled.Print, contentDescription = null) })
        // Share passes the document's URI string rather than the local file, declaring the content
        // as PDF.
        DropdownMenuItem(text = { Text("Share") }, onClick = {
            showOverflowMenu.value = false
            FileUtils.shareFile(
                context,
                document.uriString,
                "application/pdf",
                document.name
            )
        }, leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) })
        // The flag is flipped before the menu closes, so the check box shows the new value the
        // next time the menu opens.
        DropdownMenuItem(
            text = { KeepScreenOnContent(keepScreenOn) },
            onClick = {
                keepScreenOn.value = !keepScreenOn.value
                showOverflowMenu.value = false
            }
        )
        DropdownMenuItem(text = { Text("Document info") }, onClick = {
            showOverflowMenu.value = false
            showInfoDialog.value = true
        }, leadingIcon = { Icon(Icons.Filled.Info, contentDescription = null) })
    }
}

// The label carries a check box that shows whether the screen is kept on.
@Composable
private fun KeepScreenOnContent(keepScreenOn: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.pdf_keep_screen_on))
        // A null onCheckedChange leaves the box display-only, so taps reach the menu item's
        // onClick and the flag is toggled in one place.
        Checkbox(checked = keepScreenOn.value, onCheckedChange = null)
    }
}
