/*
 * Shows a document's details card and a hex dump of the first 4 KB of its local file. The dump
 * state starts empty, so only the card shows at first; a LaunchedEffect then runs readHexDump on
 * the IO dispatcher and stores the text, which recomposes the screen and reveals the dark dump
 * panel. The top bar offers back navigation and an open-in-another-app action.
 */
package com.torrobex.reader.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.util.FileUtils
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FallbackHexViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Kept as a State object because HexDumpText takes the State itself, while the hexDump
    // delegate reads and writes the same value.
    val hexDumpState = remember { mutableStateOf("") }
    var hexDump by hexDumpState

    // Build the hex dump off the main thread whenever the file path changes
    LaunchedEffect(localFile.absolutePath) {
        // Keying on the path restarts the effect for a new file and cancels a read still running
        // for the old one, and the read stays off the main thread.
        hexDump = withContext(Dispatchers.IO) {
            readHexDump(localFile)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    FallbackHexViewerTitle(document)
                },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                },
                actions = {
                    HexViewerActions(
                        context = context,
                        document = document
                    )
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                with(HexViewerColumnContent(document = document, localFile = localFile, context = context)) { invoke() }
            }

            // Stays false until the read finishes, and for an empty file, whose dump is "", so no
            // empty panel is drawn.
            if (hexDump.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF0F172A)
                ) {
                    HexDumpText(hexDumpState)()
                }
            }
        }
    }
}

@Composable
private fun FallbackHexViewerTitle(document: DocumentItem) {
    Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Opens the file in another app, as the button in the details card does. */
@Composable
private fun HexViewerActions(context: Context, document: DocumentItem) {
    // Passes the document's URI string, MIME type and name rather than localFile.
    IconButton(onClick = { FileUtils.openExternal(context, document.uriString, document.mimeType, document.name) }) {
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, null)
    }
}

/**
 * The first 4 KB as lines of 16 bytes: the offset, the bytes in hex, then the printable ASCII
 * characters with '.' for the others. An empty file gives "".
 */
private fun readHexDump(file: File): String {
    // The buffer is min(length, 4096) bytes, so readFully fills it exactly: a 10,000-byte file
    // reads 4,096 bytes, a 100-byte file all 100.
    val bytes = RandomAccessFile(file, "r").use { raf ->
        ByteArray(minOf(raf.length(), 4096L).toInt()).also { raf.readFully(it) }
    }
    // Row 2 starts at offset 2 × 16, printed as 00000020, and rows are joined without a trailing
    // newline.
    return bytes.toList().chunked(16).mapIndexed { row, chunk ->
        val hex = chunk.joinToString(" ") { "%02X".format(it) }.padEnd(47)
        // Bytes are signed, so 0x80–0xFF are negative here and print '.' like control characters.
        val ascii = chunk.joinToString("") { if (it.toInt() in 32..126) it.toInt().toChar().toString() else "." }
        "%08X  %s  %s".format(row * 16, hex, ascii)
    }.joinToString("\n")
}
