/*
 * Bundles what one tool card shows with the action that runs when it is clicked.
 */
package com.torrobex.reader.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ToolCardModel(
    val title: Int,
    val description: Int,
    val icon: ImageVector,
    val accentColor: Color,
    val onClick: () -> Unit
)
