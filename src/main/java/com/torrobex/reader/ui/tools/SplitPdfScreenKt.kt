package com.torrobex.reader.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.PdfDocumentEngine
import com.torrobex.reader.engine.PdfOpenResult
import com.torrobex.reader.util.FileUtils
import kotlin.math.min

private suspend fun loadPageCount(
    context: Context,
    uri: Uri?,
    selectedName: MutableState<String>,
    totalPages: MutableIntState,
    pageRange: MutableState<String>,
) {
    // Failures are swallowed and leave the current page count as it is.
    runCatching {
        val f = FileUtils.resolveToLocalFile(context, uri, selectedName.value)
        when (val r = PdfDocumentEngine.open(f)) {
            is PdfOpenResult.Success -> {
                val n = r.engine.pageCount
                totalPages.intValue = n
                // The default range is the first two pages, e.g. 5 pages gives "1-2"; a one-page
                // or zero-page result gives "1".
                pageRange.value = "1-${min(2, n)}".takeIf { n > 1 } ?: "1"
                // Only the count is needed here, so the engine is closed straight away.
                r.engine.close()
            }
            else -> totalPages.intValue = 0
        }
    }
}
