package com.torrobex.reader.ui.navigation

import android.net.Uri

/** Compose Navigation routes for the whole app. */
object Routes {
    // Bottom-navigation top-level destinations.
    const val HOME = "home"
    const val BROWSE = "browse"
    const val TOOLS = "tools"
    const val SETTINGS = "settings"

    // Tool screens.
    const val TOOL_BOOKMARKS = "tool/bookmarks"
    const val TOOL_IMG_TO_PDF = "tool/img_to_pdf"
    const val TOOL_MERGE_PDF = "tool/merge_pdf"
    const val TOOL_SPLIT_PDF = "tool/split_pdf"
    const val TOOL_PROTECT_PDF = "tool/protect_pdf"

    const val PIN_SETUP = "settings/pin_setup"
    /**
     * Placeholder names must match the query keys that viewerRoute builds.
     */
    const val VIEWER_PATTERN = "viewer?uri={uri}&page={page}"

    /** Builds the viewer route with the URI encoded as a query value. */
    fun viewerRoute(uriString: String, page: Int = -1): String {
        // Encoding escapes '&', '=' and '?' so a URI with its own query cannot split into extra
        // viewer arguments.
        val encoded = Uri.encode(uriString)
        return "viewer?uri=$encoded&page=$page"
    }
}
