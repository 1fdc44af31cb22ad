package com.torrobex.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the platform's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks; the tests and the start command register it. Each page is drawn on a bitmap
 * canvas of the page's size, and the written file is a real PDF, through PdfBox, whose pages each
 * show their finished bitmap as one image.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var drawing: Bitmap? = null

    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { drawing = it }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(bitmap), info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += drawing!!
    }

    @Implementation
    fun writeTo(out: OutputStream) = PDDocument().use { doc ->
        pages.forEach { bitmap ->
            val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat())).also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.drawImage(LosslessFactory.createFromImage(doc, bitmap), 0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            }
        }
        doc.save(out)
    }

    @Implementation
    fun close() = Unit
}
