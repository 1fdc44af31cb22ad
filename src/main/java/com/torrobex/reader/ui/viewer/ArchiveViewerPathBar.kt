/*
 * Shows the current folder inside an archive as a one-line label and, when not at the root, an up
 * button that writes the parent folder back into the shared state. The state holds a path relative
 * to the archive root, and an empty string means the root itself.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R

@Composable
internal fun ArchiveViewerPathBar(currentDirState: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The root has no parent, so the up button appears only for a non-empty path.
        if (currentDirState.value.isNotEmpty()) {
            // Moves up to the parent directory inside the archive
            val onUp = remember {
                {
                    // Trimming the trailing slash first keeps the parent search from stopping at
                    // it: "a/b/" becomes "a/b", so the parent is "a/"; "a/" becomes "a", which has
                    // no slash, so the parent is "" (the root).
                    val trimmed = currentDirState.value.trimEnd('/')
                    val parent = if (trimmed.contains('/')) trimmed.substringBeforeLast('/') + "/" else ""
                    currentDirState.value = parent
                }
            }
            IconButton(onClick = onUp) { Icon(Icons.Rounded.ArrowUpward, null) }
        }
        val path =
            if (currentDirState.value.isEmpty()) {
                stringResource(R.string.archive_root)
            } else {
                "/" + currentDirState.value
            }
        Text(
            path,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
