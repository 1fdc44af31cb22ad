/*
 * Builds the archive viewer's two-line title: the document name on top and, below it in a smaller
 * muted style, a label from a format resource filled with the size of the entry list passed in.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.ArchiveEntryItem

/** The archive's name over its count of entries (folders included), across all levels. */
@Composable
internal fun ArchiveViewerTitle(document: DocumentItem, allEntries: List<ArchiveEntryItem>) {
    Column {
        // The name is cut to one line with an ellipsis, so the title stays two lines high.
        Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            stringResource(R.string.archive_entries_fmt, allEntries.size),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
