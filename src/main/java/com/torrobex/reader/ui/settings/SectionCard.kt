/*
 * Draws a titled settings group: a bold, primary-coloured title inset by 8 dp, then a full-width
 * card. The content lambda goes straight to Card as its ColumnScope body, so the rows a caller
 * emits stack vertically inside the card and get no extra spacing from this function.
 */
package com.torrobex.reader.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One settings group: its title above a card that holds the group's rows. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
        )
        Card(modifier = Modifier.fillMaxWidth(), content = content)
    }
}
