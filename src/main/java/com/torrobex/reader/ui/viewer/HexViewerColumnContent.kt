/*
 * Builds a padded panel for a document: a title and description, its type and size, and two
 * buttons that open the document in another app or share it. Both buttons pass the document's URI
 * string, MIME type and name to FileUtils, using the Context given when the panel was made. The
 * size shown comes from the local File, not from the URI.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.ui.components.DetailRow
import com.torrobex.reader.util.FileUtils
import java.io.File

/**
 * The context is kept so the click handlers, which run after composition, can start the open and
 * share actions.
 */
internal class HexViewerColumnContent(
    private val document: DocumentItem,
    private val localFile: File,
    private val context: Context
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column or
     * another ColumnScope; the receiver itself is not used, because the content sits in its own
     * nested Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = stringResource(R.string.hex_preview_title),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = stringResource(R.string.hex_preview_desc),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Joins the upper-cased extension and the MIME type; for extension "pdf" and
                    // type "application/pdf" the row reads "PDF • application/pdf".
                    DetailRow(
                        label = stringResource(R.string.detail_type),
                        value = "${document.extension.uppercase()} • ${document.mimeType}"
                    )
                    // File.length() gives 0 when the local file does not exist, so a missing copy
                    // shows a size of zero and raises no error.
                    DetailRow(
                        label = stringResource(R.string.detail_size),
                        value = FileUtils.formatFileSize(localFile.length())
                    )
                    // Adds to the Column's 8dp spacing, giving a 12dp gap above the buttons.
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The primary button gets weight 1f, so it fills the row width left over
                        // after the share button takes its natural width.
                        Button(
                            onClick = {
                                FileUtils.openExternal(
                                    context = context,
                                    uriString = document.uriString,
                                    mimeType = document.mimeType,
                                    documentName = document.name
                                )
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.action_open_external))
                        }
                        // Sharing uses the same URI, MIME type and name as the open action, so
                        // both buttons act on the same document.
                        OutlinedButton(onClick = {
                            FileUtils.shareFile(
                                context = context,
                                uriString = document.uriString,
                                mimeType = document.mimeType,
                                documentName = document.name
                            )
                        }) {
                            Text(stringResource(R.string.action_share))
                        }
                    }
                }
    }
}
