/*
 * Draws one hub entry from a ToolCardModel, using its click handler, accent colour, icon and two
 * string resource IDs. The whole card is the only tap target, and the icon tile and text column
 * sit side by side in one row.
 */
package com.torrobex.reader.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One tool on the hub: the icon on a tile of the tool's accent colour, then its title and
 * description. Tapping anywhere on the card runs the model's onClick.
 */
@Composable
fun ToolCard(model: ToolCardModel) {
    Card(onClick = model.onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 48dp tile with 12dp corners; the icon is always tinted white, so how
            // readable it is depends only on the accent colour.
            Box(
                Modifier.size(48.dp).background(model.accentColor, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(model.icon, null, tint = Color.White) }
            Spacer(Modifier.width(16.dp))
            Column {
                // title and description are resource IDs resolved here, so both follow the device
                // language.
                Text(stringResource(model.title), fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(model.description),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
