/*
 * Classifies a file for the reader by turning its name and an optional MIME type into a
 * DetectedFileType that holds a normalised extension, a MIME type, a category and the viewer to
 * open it with. The extension comes from extractExtension. The MIME type is lowercased, its
 * parameters are dropped, and null becomes empty. detect then tries a fixed list of branches in
 * which either the extension or the MIME type can match, and the first match wins. isAudio repeats
 * only the audio test for callers that need a yes/no answer.
 */
package com.torrobex.reader.engine

import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.data.model.ViewerType

object FileTypeDetector {

    /**
     * "docx" is caught by its own earlier branch, so in practice only doc, odt and rtf reach the
     * branch that tests this set.
     */
    private val wordExtensions = setOf("docx", "doc", "odt", "rtf")
    /**
     * xlsx, csv and tsv are matched by earlier branches, so this set's branch only decides for xls
     * and ods.
     */
    private val excelExtensions = setOf("xlsx", "xls", "ods", "csv", "tsv")
    private val pptExtensions = setOf("pptx", "ppt", "odp")
    /**
     * This set is tested in the last specific branch, after every other category has had a chance
     * to match.
     */
    private val textCodeExtensions = setOf(
        "txt", "md", "markdown", "json", "xml", "html", "htm", "css", "js", "ts", "tsx", "jsx",
        "kt", "kts", "java", "py", "c", "cpp", "h", "hpp", "cs", "go", "rs", "rb", "php",
        "swift", "dart", "sql", "sh", "bash", "yaml", "yml", "toml", "ini", "cfg", "conf",
        "properties", "gradle", "log", "env", "gitignore", "bat", "ps1"
    )
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "svg", "heic", "heif", "ico")
    private val audioExtensions = setOf("mp3", "wav", "ogg", "m4a", "flac", "aac", "opus", "wma")
    private val videoExtensions = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi", "m4v")
    /**
     * jar, apk and cbz are ZIP-format containers, so they get the same ARCHIVE viewer as zip.
     */
    private val archiveExtensions = setOf("zip", "jar", "apk", "cbz")

    /**
     * Union of all extensions recognised by [detect], including "pdf".
     */
    val supportedDocumentExtensions: Set<String> = setOf("pdf") +
        wordExtensions + excelExtensions + pptExtensions + textCodeExtensions +
        imageExtensions + audioExtensions + videoExtensions + archiveExtensions

    fun detect(fileName: String, rawMimeType: String? = null): DetectedFileType {
        val ext = extractExtension(fileName)
        // Example: "Text/CSV; charset=UTF-8" becomes "text/csv", which then matches the
        // spreadsheet branch.
        val mime = rawMimeType?.lowercase()?.substringBefore(';')?.trim().orEmpty()

        // When the extension and the MIME type disagree, the earlier branch wins; for example
        // "report.pdf" with "image/png" is treated as PDF.
        return when {
            ext == "pdf" || mime == "application/pdf" ->
                DetectedFileType(
                    "pdf", "application/pdf", FileCategory.PDF, ViewerType.PDF
                )

            ext == "docx" || mime == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ->
                DetectedFileType(
                    "docx",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    FileCategory.WORD, ViewerType.DOCX
                )

            // Either side can be empty when only the other matched, so each ifEmpty supplies a
            // default. For example, "notes.odt" with no MIME type gets "application/msword". Only
            // rtf opens as text; doc and odt fall back to hex.
            wordExtensions.contains(ext) || mime == "application/msword" ->
                DetectedFileType(
                    ext.ifEmpty { "doc" },
                    mime.ifEmpty { "application/msword" },
                    FileCategory.WORD,
                    if (ext == "rtf") ViewerType.TEXT_CODE else ViewerType.FALLBACK_HEX
                )

            ext == "xlsx" || mime == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ->
                DetectedFileType(
                    "xlsx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    FileCategory.EXCEL, ViewerType.SPREADSHEET
                )

            // Testing this before the generic Excel set gives csv and tsv the SPREADSHEET viewer
            // instead of hex. Testing it before the text branch keeps "text/csv" out of TEXT_CODE.
            ext == "csv" || ext == "tsv" || mime == "text/csv" || mime == "text/tab-separated-values" ->
                DetectedFileType(
                    ext.ifEmpty { "csv" }, mime.ifEmpty { "text/csv" },
                    FileCategory.EXCEL, ViewerType.SPREADSHEET
                )

            excelExtensions.contains(ext) || mime == "application/vnd.ms-excel" ->
                DetectedFileType(
                    ext.ifEmpty { "xls" }, mime.ifEmpty { "application/vnd.ms-excel" },
                    FileCategory.EXCEL, ViewerType.FALLBACK_HEX
                )

            ext == "pptx" || mime == "application/vnd.openxmlformats-officedocument.presentationml.presentation" ->
                DetectedFileType(
                    "pptx",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    FileCategory.POWERPOINT, ViewerType.PPTX
                )

            pptExtensions.contains(ext) || mime == "application/vnd.ms-powerpoint" ->
                DetectedFileType(
                    ext.ifEmpty { "ppt" }, mime.ifEmpty { "application/vnd.ms-powerpoint" },
                    FileCategory.POWERPOINT, ViewerType.FALLBACK_HEX
                )

            // With a MIME-only match such as "image/png" and no extension, the extension defaults
            // to "img".
            imageExtensions.contains(ext) || mime.startsWith("image/") ->
                DetectedFileType(
                    ext.ifEmpty { "img" }, mime.ifEmpty { "image/*" },
                    FileCategory.IMAGE, ViewerType.IMAGE
                )

            videoExtensions.contains(ext) || mime.startsWith("video/") ->
                DetectedFileType(
                    ext.ifEmpty { "mp4" }, mime.ifEmpty { "video/*" },
                    FileCategory.MEDIA, ViewerType.MEDIA
                )

            audioExtensions.contains(ext) || mime.startsWith("audio/") ->
                DetectedFileType(
                    ext.ifEmpty { "mp3" }, mime.ifEmpty { "audio/*" },
                    FileCategory.MEDIA, ViewerType.MEDIA
                )

            archiveExtensions.contains(ext) || mime == "application/zip" || mime == "application/x-zip-compressed" ->
                DetectedFileType(
                    ext.ifEmpty { "zip" }, mime.ifEmpty { "application/zip" },
                    FileCategory.ARCHIVE, ViewerType.ARCHIVE
                )

            // JSON, XML and JavaScript MIME types are listed explicitly because they do not start
            // with "text/".
            textCodeExtensions.contains(ext) || mime.startsWith("text/") || mime == "application/json" || mime == "application/xml" || mime == "application/javascript" ->
                DetectedFileType(
                    ext.ifEmpty { "txt" }, mime.ifEmpty { "text/plain" },
                    FileCategory.TEXT_CODE, ViewerType.TEXT_CODE
                )

            else -> DetectedFileType(
                ext.ifEmpty { "file" }, mime.ifEmpty { "application/octet-stream" },
                FileCategory.OTHER, ViewerType.FALLBACK_HEX
            )
        }
    }

    /**
     * The MIME type is lowercased but not split at ';'. This still works for parameters because
     * the test is a prefix match.
     */
    fun isAudio(fileName: String, mimeType: String?): Boolean {
        val ext = extractExtension(fileName)
        val mime = mimeType?.lowercase().orEmpty()
        return audioExtensions.contains(ext) || mime.startsWith("audio/")
    }

    /**
     * Examples: "dir\\Report.Final.PDF" gives "pdf", while ".hidden", "notes." and "README" all
     * give "".
     */
    fun extractExtension(fileName: String): String {
        val clean = fileName.substringAfterLast('/').substringAfterLast('\\')
        val dotIndex = clean.lastIndexOf('.')
        if (dotIndex <= 0 || dotIndex == clean.length - 1) return ""
        return clean.substring(dotIndex + 1).lowercase()
    }
}
