package com.torrobex.reader.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality includes onClick, so cards differ unless they share one lambda instance.
 */
private data class ToolCardModel(
    val titleRes: Int,
    val descRes: Int,
    val icon: ImageVector,
    val accent: Color,
    val onClick: () -> Unit
)
