/*
 * Sends an existing PDF file to the Android print framework without changing it. onLayout
 * describes the document with an unknown page count. onWrite then copies the file's bytes to the
 * destination in 16 KiB chunks and ignores the requested page ranges.
 */
package com.torrobex.reader.engine

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal class PdfFilePrintAdapter(
    private val file: File,
    private val documentName: String
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A layout that is already cancelled is reported right away, before any PrintDocumentInfo
        // is built.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(documentName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()
        // Passing true tells the framework that the layout changed, so it goes on to call onWrite.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            FileInputStream(file).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of file, which ends the loop.
                        if (read <= 0) break
                        // Cancellation is checked once per chunk. Returning from inside the use
                        // blocks still closes both streams.
                        if (cancellationSignal?.isCanceled == true) {
                            callback.onWriteCancelled()
                            return
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // ALL_PAGES is reported because the whole file is written, whatever was passed in
            // pages.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Failures from opening, reading or writing all end up here, and the exception's
            // message may be null.
            callback.onWriteFailed(e.message)
        }
    }
}
