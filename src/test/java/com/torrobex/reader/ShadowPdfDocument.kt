package com.torrobex.reader

import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the platform's native PDF writer, which Robolectric does not have (its
 * PdfDocument comes up closed). The pages are drawn on as usual and the written file is a real
 * PDF, through PdfBox, with one blank page per finished page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var finishedPages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        finishedPages++
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            repeat(finishedPages) { pdf.addPage(PDPage()) }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }
}
