/*
 * Turns a back stack entry into the viewer screen, passing its uri and page arguments along with
 * callbacks that pop back or push another viewer for a nested URI.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.viewer.UniversalViewerScreen

/**
 * Viewer composable route; reads the [uri] and [page] nav arguments, which navigation has already
 * decoded.
 */
class ViewerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments bundle, the uri falls back to an empty string and the page to 0;
        // getInt also yields 0 when the page key is absent.
        val uri  = entry.arguments?.getString("uri") ?: ""
        val page = entry.arguments?.getInt("page") ?: 0
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Each nested open pushes a new viewer entry, so going back returns to the previous
        // document.
        val onOpenNested = remember(navController) { { nestedUri: String -> navController.navigate(Routes.viewerRoute(nestedUri)) } }
        UniversalViewerScreen(uriString = uri, initialPage = page, onBack = onBack, onOpenNestedUri = onOpenNested)
    }
}
