/*
 * Hands a PDF file to Android printing under the given job name, using default print attributes.
 */
package com.torrobex.reader.engine

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import java.io.File

object PdfPrintHelper {
    fun printPdfFile(context: Context, file: File, jobName: String) {
        // Returns without printing when no PrintManager is available.
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        printManager.print(
            jobName,
            PdfFilePrintAdapter(file, jobName),
            PrintAttributes.Builder().build()
        )
    }
}
