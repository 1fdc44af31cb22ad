/*
 * Builds PDF files from images, plain text or existing PDFs, writes each to the caller's output
 * file and returns that file, with every operation running on the IO dispatcher. Images and text
 * are drawn page by page onto an Android PdfDocument canvas. Merging, page extraction and password
 * protection use PDFBox on local copies obtained through FileUtils.resolveToLocalFile. The object
 * keeps no state between calls, and each function creates the output's parent directory before
 * writing.
 */
package com.torrobex.reader.engine

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.torrobex.reader.util.FileUtils
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfToolsEngine {

    suspend fun imagesToPdf(
        context: Context,
        imageUris: List<Uri>,
        outputFile: File,
        preset: PdfPagePreset = PdfPagePreset.A4
    ): File = withContext(Dispatchers.IO) {
        // Rejecting an empty list here means no PdfDocument is created or written for an empty
        // selection.
        if (imageUris.isEmpty()) {
            throw IllegalArgumentException("No images selected")
        }
        val pdf = PdfDocument()
        try {
            imageUris.forEachIndexed { index, uri ->
                val localFile = FileUtils.resolveToLocalFile(context, uri, "img_$index.jpg")
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixels are decoded, so the sample size can be chosen before any memory is spent.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(localFile.absolutePath, bounds)
                val maxDim = 2048
                // Halve the decode size until both dimensions fit within maxDim
                var sample = 1
                // For example, a 5000x3000 image gives 2500 at sample 2, which is still over 2048,
                // and then 1250x750 at sample 4, where the loop stops.
                while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) {
                    sample *= 2
                }
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                // An image that cannot be decoded adds no page, but later pages still use index +
                // 1 as their page number.
                val bitmap = BitmapFactory.decodeFile(localFile.absolutePath, opts) ?: return@forEachIndexed
                try {
                    // With FIT_IMAGE the bitmap's pixel size becomes the page size in points,
                    // clamped to a range, so a 2048-wide bitmap gets a 1600-wide page.
                    val pageW = if (preset == PdfPagePreset.FIT_IMAGE) {
                        bitmap.width.coerceIn(300, 1600)
                    } else {
                        preset.widthPt
                    }
                    val pageH = if (preset == PdfPagePreset.FIT_IMAGE) {
                        bitmap.height.coerceIn(300, 2200)
                    } else {
                        preset.heightPt
                    }
                    val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, index + 1).create()
                    val page = pdf.startPage(pageInfo)
                    val canvas: Canvas = page.canvas
                    canvas.drawColor(android.graphics.Color.WHITE)
                    val margin = if (preset == PdfPagePreset.FIT_IMAGE) 0 else 28
                    val availW = pageW - margin * 2
                    val availH = pageH - margin * 2
                    // The smaller ratio keeps the aspect ratio, and the image is then centred. For
                    // example, with FIT_IMAGE a 2000x1000 bitmap on a 1600x1000 page gives
                    // min(0.8, 1.0) = 0.8, a 1600x800 drawing and top = 100.
                    val scale = minOf(
                        availW / bitmap.width.toFloat(),
                        availH / bitmap.height.toFloat()
                    )
                    val drawW = (bitmap.width * scale).toInt()
                    val drawH = (bitmap.height * scale).toInt()
                    val left = (pageW - drawW) / 2
                    val top = (pageH - drawH) / 2
                    val dest = Rect(left, top, left + drawW, top + drawH)
                    // A null source rectangle draws the whole bitmap, and the filter flag smooths
                    // the scaling.
                    canvas.drawBitmap(bitmap, null, dest, Paint(Paint.FILTER_BITMAP_FLAG))
                    pdf.finishPage(page)
                } finally {
                    // Recycling in finally frees the bitmap even if drawing throws, before the
                    // next image is decoded.
                    bitmap.recycle()
                }
            }
            outputFile.parentFile?.mkdirs()
            // The document is written only after every page is finished, and the finally block
            // closes it even if writing fails.
            FileOutputStream(outputFile).use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        outputFile
    }

    suspend fun mergePdfs(
        context: Context,
        pdfUris: List<Uri>,
        outputFile: File
    ): File = withContext(Dispatchers.IO) {
        // Fewer than two sources is rejected before any file is copied.
        if (pdfUris.size < 2) {
            throw IllegalArgumentException("At least two PDF files are required")
        }
        val merger = PDFMergerUtility()
        outputFile.parentFile?.mkdirs()
        merger.destinationFileName = outputFile.absolutePath
        pdfUris.forEachIndexed { index, uri ->
            val local = FileUtils.resolveToLocalFile(context, uri, "merge_$index.pdf")
            merger.addSource(local)
        }
        // PDFMergerUtility writes to destinationFileName, which is set above, and this setting
        // buffers the merge in temporary files instead of main memory.
        merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
        outputFile
    }

    suspend fun splitPdf(
        context: Context,
        pdfUri: Uri,
        rangeInput: String,
        outputFile: File,
        password: String? = null
    ): File = withContext(Dispatchers.IO) {
        val local = FileUtils.resolveToLocalFile(context, pdfUri, "split_src.pdf")
        // A null password loads the file without one, while any non-null password is passed to
        // PDFBox.
        val source = if (password != null) {
            PDDocument.load(local, password)
        } else {
            PDDocument.load(local)
        }
        source.use { srcDoc ->
            val pages = PageRangeParser.parse(rangeInput, srcDoc.numberOfPages)
            if (pages.isEmpty()) {
                throw IllegalArgumentException("Invalid page range")
            }
            // The destination is nested inside source.use, so it is saved while the source
            // document it imported from is still open.
            PDDocument().use { dst ->
                pages.forEach { pageIndex ->
                    val page = srcDoc.getPage(pageIndex)
                    dst.importPage(page)
                }
                outputFile.parentFile?.mkdirs()
                dst.save(outputFile)
            }
        }
        outputFile
    }

    suspend fun protectPdf(
        context: Context,
        pdfUri: Uri,
        password: String,
        outputFile: File
    ): File = withContext(Dispatchers.IO) {
        // An empty password is rejected before the file is copied or loaded.
        if (password.isEmpty()) {
            throw IllegalArgumentException("Password must not be empty")
        }
        val local = FileUtils.resolveToLocalFile(context, pdfUri, "protect_src.pdf")
        PDDocument.load(local).use { doc ->
            val ap = AccessPermission()
            // The same password serves as both owner and user password, with a default
            // AccessPermission.
            val policy = StandardProtectionPolicy(password, password, ap)
            policy.encryptionKeyLength = 128
            policy.permissions = ap
            doc.protect(policy)
            outputFile.parentFile?.mkdirs()
            doc.save(outputFile)
        }
        outputFile
    }

    suspend fun textToPdf(
        title: String,
        bodyText: String,
        outputFile: File
    ): File = withContext(Dispatchers.IO) {
        val pdf = PdfDocument()
        try {
            val pageW = PdfPagePreset.A4.widthPt
            val pageH = PdfPagePreset.A4.heightPt
            val margin = 44
            val contentW = pageW - margin * 2
            val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#1E3A8A")
                textSize = 18f
                isFakeBoldText = true
            }
            val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#1E293B")
                textSize = 11.5f
            }
            // A non-blank title becomes the first line, followed by a blank line that separates it
            // from the body.
            val fullText = if (title.isNotBlank()) "$title\n\n$bodyText" else bodyText
            val lines = fullText.split('\n')
            var y = margin
            var pageNum = 1
            var page = pdf.startPage(
                PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
            )
            var canvas = page.canvas
            canvas.drawColor(android.graphics.Color.WHITE)

            // This local function finishes the current page, starts the next numbered one, paints
            // it white and resets y to the top margin. It updates the captured page, canvas and y
            // variables.
            fun newPage() {
                pdf.finishPage(page)
                pageNum++
                page = pdf.startPage(
                    PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
                )
                canvas = page.canvas
                canvas.drawColor(android.graphics.Color.WHITE)
                y = margin
            }

            lines.forEachIndexed { idx, line ->
                val paint = if (idx == 0 && title.isNotBlank()) titlePaint else bodyPaint
                // An empty line is laid out as a single space so it still has a line height and
                // leaves a vertical gap.
                val text = if (line.isEmpty()) " " else line
                val layout = StaticLayout.Builder.obtain(
                    text, 0, text.length, paint, contentW
                )
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(4f, 1.15f)
                    .build()
                // A paragraph that doesn't fit starts a new page, unless this page is still empty.
                if (y + layout.height > pageH - margin && y > margin) {
                    newPage()
                }
                // Drawn in slices of whole lines, one per page, so a paragraph taller than a page
                // goes on over the next pages; one that fits is a single slice.
                var first = 0
                while (first < layout.lineCount) {
                    var last = first
                    while (last + 1 < layout.lineCount && y + layout.getLineBottom(last + 1) - layout.getLineTop(first) <= pageH - margin) last++
                    val top = layout.getLineTop(first)
                    canvas.save()
                    // The translation places the slice's first line at y, and the clip hides lines
                    // outside the slice. The clip starts at -margin to allow for the translated
                    // origin.
                    canvas.translate(margin.toFloat(), (y - top).toFloat())
                    canvas.clipRect(-margin, top, pageW, layout.getLineBottom(last))
                    layout.draw(canvas)
                    canvas.restore()
                    y += layout.getLineBottom(last) - top
                    first = last + 1
                    // Lines left over continue on a fresh page.
                    if (first < layout.lineCount) newPage()
                }
                // This adds a 4-point gap after each paragraph.
                y += 4
            }
            // The last page is still open and must be finished before writeTo.
            pdf.finishPage(page)
            outputFile.parentFile?.mkdirs()
            FileOutputStream(outputFile).use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        outputFile
    }
}
