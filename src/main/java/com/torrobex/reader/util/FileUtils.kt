package com.torrobex.reader.util

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.FileProvider
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.FileTypeDetector
import java.io.File

/**
 * The app's folders, local copies of opened URIs, size labels and handing a document to other
 * apps. A content: URI is read through the ContentResolver; any other URI is taken as a path.
 */
object FileUtils {

    /** Where the tools write their results; Home scans it and Browse starts in it without storage access. */
    fun getTorroBexOutputDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "TorroBex").apply { mkdirs() }

    /** Local copies of content: URIs and files extracted for viewing. */
    fun getViewerCacheDir(context: Context): File = File(context.cacheDir, "viewer").apply { mkdirs() }

    /**
     * A file: URI is the file itself. A content: URI is copied into the viewer cache under
     * fallbackName, replacing an earlier copy of the same name.
     */
    fun resolveToLocalFile(context: Context, uri: Uri?, fallbackName: String): File {
        if (uri!!.scheme != ContentResolver.SCHEME_CONTENT) return File(uri.path!!)
        val out = File(getViewerCacheDir(context), fallbackName)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        return out
    }

    /**
     * Name and size come from the provider for a content: URI, from the file otherwise; the type
     * from the name and the provider's MIME type.
     */
    fun buildDocumentItemFromUri(context: Context, uri: Uri): DocumentItem {
        val file = if (uri.scheme == ContentResolver.SCHEME_CONTENT) null else File(uri.path!!)
        var name = file?.name ?: uri.lastPathSegment.orEmpty()
        var size = file?.length() ?: 0L
        if (file == null) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    // Providers may leave the size unknown (null); it then stays 0.
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        val type = FileTypeDetector.detect(name, context.contentResolver.getType(uri))
        return DocumentItem(
            uriString = uri.toString(),
            name = name,
            extension = type.extension,
            mimeType = type.mimeType,
            category = type.category,
            viewerType = type.viewerType,
            sizeBytes = size,
            lastModified = file?.lastModified() ?: 0L,
            path = file?.absolutePath.orEmpty()
        )
    }

    /** Binary units with one decimal above bytes, e.g. 1536 gives "1.5 KB". */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return "%.1f %s".format(value, units[unit])
    }

    /** Offers the document to the apps that can view its type. */
    fun openExternal(context: Context, uriString: String, mimeType: String, documentName: String) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(shareableUri(context, uriString), mimeType)
        startChooser(context, intent, documentName)
    }

    /** Sends the document itself (not a link to it) to the app the user picks. */
    fun shareFile(context: Context, uriString: String, mimeType: String, documentName: String) {
        val intent = Intent(Intent.ACTION_SEND).setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, shareableUri(context, uriString))
        startChooser(context, intent, documentName)
    }

    /** Other apps cannot read file: URIs, so files go through the app's FileProvider. */
    private fun shareableUri(context: Context, uriString: String): Uri {
        val uri = Uri.parse(uriString)
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) return uri
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(uri.path!!))
    }

    private fun startChooser(context: Context, intent: Intent, title: String) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(intent, title))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.viewer_no_app, Toast.LENGTH_SHORT).show()
        }
    }
}
