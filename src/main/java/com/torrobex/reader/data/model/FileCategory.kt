/*
 * Defines the broad file categories, each pairing a string resource id for its label with a
 * Compose Color for its badge. Both values are fixed per constant and read through the two
 * properties.
 */
package com.torrobex.reader.data.model

import androidx.compose.ui.graphics.Color
import com.torrobex.reader.R

/** Broad file category with its label and badge color. */
enum class FileCategory(val labelRes: Int, val badgeColor: Color) {
    /**
     * ALL and WORD carry the same badge color value, so color alone does not tell them apart.
     */
    ALL(R.string.cat_all,         Color(0xFF2563EB)),
    PDF(R.string.cat_pdf,         Color(0xFFDC2626)),
    WORD(R.string.cat_word,       Color(0xFF2563EB)),
    EXCEL(R.string.cat_excel,     Color(0xFF16A34A)),
    POWERPOINT(R.string.cat_powerpoint, Color(0xFFEA580C)),
    TEXT_CODE(R.string.cat_text_code,   Color(0xFF7C3AED)),
    IMAGE(R.string.cat_image,     Color(0xFF0891B2)),
    MEDIA(R.string.cat_media,     Color(0xFFDB2777)),
    ARCHIVE(R.string.cat_archive, Color(0xFFCA8A04)),
    OTHER(R.string.cat_other,     Color(0xFF64748B))
}
