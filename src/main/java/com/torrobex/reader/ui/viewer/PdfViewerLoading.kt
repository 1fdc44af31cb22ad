package com.torrobex.reader.ui.viewer

import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.PdfMetadata
import com.torrobex.reader.engine.PdfOpenResult
import com.torrobex.reader.engine.PdfOutlineEntry

/**
 * Loads PDF metadata and then the outline entries after the document opened successfully,
 * storing each result in its state.
 */
suspend fun loadPdfDetails(
    res: PdfOpenResult,
    metadataState: MutableState<PdfMetadata?>,
    outlineItemsState: MutableState<List<PdfOutlineEntry>>,
) {
    // The caller must pass a Success result, because any other case throws on this cast. Metadata
    // is loaded and stored before the outline is requested.
    val engine = (res as PdfOpenResult.Success).engine
    metadataState.value = engine.loadMetadata()
    outlineItemsState.value = engine.loadOutline()
}
