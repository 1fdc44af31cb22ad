/*
 * Parses a PPTX file off the main thread and shows one slide at a time. An effect keyed on the
 * file path runs OfficeParser.parsePptx on the IO dispatcher and sets presentation, loading and
 * loadError; the body then picks a spinner, an error text or the current slide. current is the
 * zero-based slide index shared by the previous and next buttons, the indicator and the body.
 * Slide tables and images are wrapped in DocxBlock values and drawn through DocxBlockView.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.DocxBlock
import com.torrobex.reader.engine.OfficeParser
import com.torrobex.reader.engine.PptxDocument
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a PPTX one slide at a time: title, body lines, tables, images and speaker notes, with
 * previous/next buttons and a "Slide n of m" indicator below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PptxViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit
) {
    // Null until a parse succeeds, so slides below is empty until then.
    var presentation by remember { mutableStateOf<PptxDocument?>(null) }
    // Zero-based index of the slide shown.
    var current by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on the path, so a new file cancels the running parse and starts on its first slide.
    LaunchedEffect(localFile.absolutePath) {
        // Reset before each parse, so a new file shows the spinner rather than an old error.
        loading = true
        loadError = null
        // Any exception from the parser goes to onFailure instead of leaving the effect.
        runCatching {
            // Parsing reads the file on the IO dispatcher, keeping the main thread free.
            withContext(Dispatchers.IO) { OfficeParser.parsePptx(localFile) }
        }.onSuccess {
            presentation = it
            // A newly parsed presentation always starts on its first slide.
            current = 0
            loading = false
        }.onFailure {
            // The fixed text is used when the exception has no message.
            loadError = it.message ?: "Failed to parse presentation"
            loading = false
        }
    }

    // Empty until parsing succeeds, which also keeps the bottom bar hidden.
    val slides = presentation?.slides.orEmpty()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        },
        bottomBar = {
            if (slides.isNotEmpty()) {
                Surface(tonalElevation = 2.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabled on the first slide, so current never drops below 0 through this
                        // button.
                        IconButton(onClick = { current-- }, enabled = current > 0) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous")
                        }
                        // Shown one-based: with 5 slides and current 4 it reads slide 5 of 5.
                        Text(stringResource(R.string.slide_indicator_fmt, current + 1, slides.size))
                        // Disabled on the last slide: with 5 slides, Next turns off once current
                        // is 4.
                        IconButton(onClick = { current++ }, enabled = current < slides.lastIndex) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next")
                        }
                    }
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Checked in order, so the spinner wins over an error and an error wins over a slide.
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                loadError != null -> Text(
                    text = stringResource(R.string.viewer_error) + "\n$loadError",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.error
                )
                // A parse that yields no slides matches no branch, and the body stays empty.
                slides.isNotEmpty() -> {
                    // Clamped as a guard, so current 7 with 5 slides would show index 4.
                    val slide = slides[current.coerceIn(0, slides.lastIndex)]
                    // Tables and images are drawn as the DOCX viewer draws its own.
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(slide.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                                slide.bodyLines.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
                                // Each table is wrapped as a DocxBlock.Table and drawn with the
                                // fixed arguments 1f and an empty string.
                                slide.tables.forEach { DocxBlockView(DocxBlock.Table(it), 1f, "") }
                                // Each image is wrapped with the slide title as its first
                                // argument.
                                slide.images.forEach { DocxBlockView(DocxBlock.EmbeddedImage(slide.title, it), 1f, "") }
                            }
                        }
                        // The notes heading and text appear only when the notes are not blank.
                        if (slide.notes.isNotBlank()) {
                            Text(stringResource(R.string.speaker_notes), style = MaterialTheme.typography.titleSmall)
                            Text(slide.notes, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
