/*
 * Shows a hub screen that lists five document tools as cards in a scrolling column under a top bar
 * titled with the nav_tools string. ToolsScreen does no navigation itself. Each of its five
 * callbacks is stored in one ToolCardModel, together with title and description resource ids, an
 * icon and an accent colour. The models are then handed one by one to ToolCard, so the caller
 * decides what choosing a tool does.
 */
package com.torrobex.reader.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMerge
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.EnhancedEncryption
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R

// ══════════════════════════════════════════════════════════════════
// Tools hub screen
// ══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsScreen(
    onOpenImageToPdf: () -> Unit,
    onOpenMergePdf:   () -> Unit,
    onOpenSplitPdf:   () -> Unit,
    onOpenProtectPdf: () -> Unit,
    onOpenBookmarks:  () -> Unit,
) {
    // The order of this list is the display order, from top to bottom. Titles and descriptions are
    // passed as resource ids, not resolved text. The list is rebuilt on each recomposition and
    // holds only constants and the lambdas passed in.
    val tools = listOf(
        ToolCardModel(
            title       = R.string.tool_img_to_pdf,
            description = R.string.tool_img_to_pdf_desc,
            icon        = Icons.Rounded.AddPhotoAlternate,
            accentColor = Color(0xFF0891B2),
            onClick     = onOpenImageToPdf,
        ),
        ToolCardModel(
            title       = R.string.tool_merge_pdf,
            description = R.string.tool_merge_pdf_desc,
            icon        = Icons.AutoMirrored.Rounded.CallMerge,
            accentColor = Color(0xFFDC2626),
            onClick     = onOpenMergePdf,
        ),
        ToolCardModel(
            title       = R.string.tool_split_pdf,
            description = R.string.tool_split_pdf_desc,
            icon        = Icons.Rounded.ContentCut,
            accentColor = Color(0xFFEA580C),
            onClick     = onOpenSplitPdf,
        ),
        ToolCardModel(
            title       = R.string.tool_protect_pdf,
            description = R.string.tool_protect_pdf_desc,
            icon        = Icons.Rounded.EnhancedEncryption,
            accentColor = Color(0xFF7C3AED),
            onClick     = onOpenProtectPdf,
        ),
        ToolCardModel(
            title       = R.string.tool_bookmarks,
            description = R.string.tool_bookmarks_desc,
            icon        = Icons.Rounded.Bookmarks,
            accentColor = Color(0xFFD97706),
            onClick     = onOpenBookmarks,
        ),
    )

    // The padding the Scaffold supplies must be applied to the LazyColumn, or the first card would
    // sit under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_tools), fontWeight = FontWeight.Bold) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier          = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding    = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards are composed lazily. No key is given, so each item is keyed by its position.
            // The 16 dp content padding surrounds the column, and a 12 dp gap separates
            // neighbouring cards.
            items(tools) { tool -> ToolCard(tool) }
        }
    }
}
