/*
 * Draws one archive entry as a padded row: a file-type badge, then the entry name and, for files
 * only, its formatted size. Content is a ColumnScope extension, so it can only be called from
 * inside a Column.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.engine.ArchiveEntryItem
import com.torrobex.reader.engine.DetectedFileType
import com.torrobex.reader.ui.components.FileTypeBadge
import com.torrobex.reader.util.FileUtils

internal class ArchiveEntryContent(
    private val detected: DetectedFileType?,
    private val entry: ArchiveEntryItem
) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // With no detected type, the badge falls back to FileCategory.OTHER and an empty
            // extension; isDirectory comes straight from the entry.
            FileTypeBadge(category = detected?.category ?: FileCategory.OTHER, extension = detected?.extension ?: "", isDirectory = entry.isDirectory, size = 42.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column all the width left after the badge and spacer, so a long
            // name ellipsizes on one line instead of widening the row.
            Column(Modifier.weight(1f)) {
                Text(entry.displayName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Directories show only their name, with no size line.
                if (!entry.isDirectory) Text(FileUtils.formatFileSize(entry.sizeBytes), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
