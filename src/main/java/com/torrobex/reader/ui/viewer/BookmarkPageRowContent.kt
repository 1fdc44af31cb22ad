/*
 * Renders one bookmark as a row inside the caller's column: an amber bookmark icon, a page label,
 * the note when it has visible text, and a delete button. The delete button starts a coroutine on
 * the caller's scope that asks the app's metadata repository to remove the bookmark by its id. The
 * row keeps no state and does not remove itself.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.data.db.BookmarkEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content for a single bookmark: page label, optional note and a delete button.
@Composable
internal fun ColumnScope.BookmarkPageRowContent(
    scope: CoroutineScope,
    app: TorroBexApp,
    entity: BookmarkEntity,
    pageCount: Int,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.Bookmark,
            null,
            tint = Color(0xFFF59E0B),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left after the icon, spacer and button, so
        // a long note wraps instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            // Adding 1 turns the stored index into a 1-based page number. For example, index 0 in
            // a 10-page book gives the arguments 1 and 10.
            Text(
                stringResource(
                    R.string.page_progress_fmt,
                    entity.pageIndex + 1,
                    pageCount,
                ),
                fontWeight = FontWeight.SemiBold,
            )
            // isNotBlank skips empty and whitespace-only notes, so no empty text line is drawn.
            if (entity.note.isNotBlank()) {
                Text(entity.note, style = MaterialTheme.typography.bodyMedium)
            }
        }
        IconButton(
            onClick = {
                scope.launch {
                    // This runs in the caller's scope, so the click handler returns at once and
                    // the deletion lasts only as long as that scope.
                    app.metadataRepository.deleteBookmark(entity.id)
                }
            },
        ) { Icon(Icons.Rounded.Delete, null) }
    }
}
