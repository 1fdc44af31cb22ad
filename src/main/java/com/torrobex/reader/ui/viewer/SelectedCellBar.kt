/*
 * A stateless row for a tapped spreadsheet cell: the caller supplies the reference, the value and
 * the copy action, and this composable only lays them out. Copying itself happens entirely inside
 * onCopy.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R

/** The tapped cell's reference (e.g. "B3") and value on one line, with a copy button. */
@Composable
internal fun SelectedCellBar(ref: String, value: String, onCopy: () -> Unit) {
    // Only the start gets padding; the end is left to the IconButton's own touch area.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(ref, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        // weight(1f) gives the value all the width the reference and the button leave over, so the
        // button stays at the right edge. One line with an ellipsis keeps a long value from making
        // the bar taller.
        Text(
            text = value,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        IconButton(onClick = onCopy) {
            // The description comes from a string resource, so screen readers announce it in the
            // device's language.
            Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.copy))
        }
    }
}
