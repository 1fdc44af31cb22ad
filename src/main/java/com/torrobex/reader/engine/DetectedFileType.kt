/*
 * Pairs a file's extension and MIME type with its FileCategory and ViewerType.
 */
package com.torrobex.reader.engine

import com.torrobex.reader.data.model.FileCategory
import com.torrobex.reader.data.model.ViewerType

data class DetectedFileType(
    val extension: String,
    val mimeType: String,
    val category: FileCategory,
    val viewerType: ViewerType,
)
