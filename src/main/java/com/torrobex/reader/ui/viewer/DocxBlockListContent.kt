/*
 * Shows the already-filtered document blocks as a scrolling vertical list, with padding around it
 * and even gaps between blocks. Each block is drawn by DocxBlockView, which gets the current font
 * scale and search query.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrobex.reader.engine.DocxBlock

@Composable
internal fun DocxBlockListContent(
    filtered: List<DocxBlock>,
    fontScale: MutableFloatState,
    searchQuery: MutableState<String>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items have no key, so they are tracked by position. An empty list shows nothing but the
        // padding.
        items(filtered) { block ->
            DocxBlockView(block, fontScale.floatValue, searchQuery.value)
        }
    }
}
