/*
 * Shows a hex dump string as small monospaced text that scrolls sideways, reading it from a state
 * holder each time it composes.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the state, not a plain string, so that a change to hexDump.value recomposes the text.
 */
internal class HexDumpText(
    private val hexDump: MutableState<String>
) {
    @Composable
    operator fun invoke() {
            // Inside horizontalScroll the text is not squeezed to the screen width, so long dump
            // lines stay unbroken and scroll sideways; the monospaced font keeps the columns lined
            // up.
            Text(
                text = hexDump.value,
                color = Color(0xFF93C5FD),
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp)
            )
    }
}
