package com.torrobex.reader.engine

/**
 * Parses page range strings like "1,3,5-10" into zero-based page indices.
 */
object PageRangeParser {

    /**
     * @param input user-entered page selection (1-based page numbers, comma-separated ranges allowed)
     * @param maxPages total number of pages in the document (non-positive yields an empty result)
     * @return ordered list of zero-based page indices, or empty if input is invalid
     */
    fun parse(input: String, maxPages: Int): List<Int> {
        if (maxPages <= 0) return emptyList()
        val cleaned = input.trim()
        if (cleaned.isEmpty()) return emptyList()

        // Keeps first-seen order and drops repeats: "3,1-3" gives [2, 0, 1].
        val result = linkedSetOf<Int>()
        // Comma, Arabic comma and semicolon all separate parts.
        val parts = cleaned.split(',', '،', ';')
        for (rawPart in parts) {
            val part = rawPart.trim()
            if (part.isEmpty()) continue

            // One invalid part rejects the whole input instead of being skipped. "-2" splits into
            // "" and "2" and is rejected.
            if (part.contains('-')) {
                val bounds = part.split('-')
                // "1-2-3" has three bounds and is rejected.
                if (bounds.size != 2) return emptyList()
                val start = bounds[0].trim().toIntOrNull() ?: return emptyList()
                val end = bounds[1].trim().toIntOrNull() ?: return emptyList()
                if (start < 1 || end < 1 || start > end || end > maxPages) return emptyList()
                for (p in start..end) result.add(p - 1) // convert to zero-based
            } else {
                val page = part.toIntOrNull() ?: return emptyList()
                if (page < 1 || page > maxPages) return emptyList()
                result.add(page - 1)
            }
        }
        return result.toList()
    }
}
