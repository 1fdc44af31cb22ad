package com.torrobex.reader.engine

import android.content.Context
import com.torrobex.reader.util.FileUtils
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a small file of each format that the viewers open and the app can write itself into the
 * TorroBex output folder, where Home and Browse list them. Running it again overwrites the files.
 */
object SampleFilesGenerator {

    suspend fun generateSamplePack(context: Context): List<File> = withContext(Dispatchers.IO) {
        val dir = FileUtils.getTorroBexOutputDir(context)
        val intro = "This sample was written by the app so that each viewer has something to open."
        val texts = listOf(
            File(dir, "sample.txt").apply { writeText("Sample text\n\n$intro\n") },
            File(dir, "sample.md").apply {
                writeText("# Sample Markdown\n\n$intro\n\n- **Bold**, *italic* and `code`\n> A quote\n")
            },
            File(dir, "sample.json").apply {
                writeText("""{"name":"sample","formats":["pdf","txt","md","json","csv","zip"],"pages":1}""")
            },
            File(dir, "sample.csv").apply { writeText("Name,Type,Pages\nsample.pdf,PDF,1\nsample.md,Markdown,1\n") },
        )
        val pdf = PdfToolsEngine.textToPdf("Sample PDF", intro, File(dir, "sample.pdf"))
        // The archive holds copies of the text samples, so the archive viewer has entries to list.
        val zip = File(dir, "sample.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            texts.forEach { file ->
                out.putNextEntry(ZipEntry("samples/${file.name}"))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        texts + pdf + zip
    }
}
