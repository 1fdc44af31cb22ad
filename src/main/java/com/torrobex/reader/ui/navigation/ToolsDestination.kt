/*
 * Connects the tools hub screen to each tool's route: each of the five callbacks pushes one route
 * and leaves the hub on the back stack beneath it.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.ToolsScreen

class ToolsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // These lambdas only capture the controller and navigate when the screen calls them. The
        // image, merge and split tools later remove themselves with popUpTo, so back from the
        // viewer returns to this hub.
        val onNavigateToImageToPdf = { navController.navigate(Routes.TOOL_IMG_TO_PDF) }
        val onNavigateToMergePdf = { navController.navigate(Routes.TOOL_MERGE_PDF) }
        val onNavigateToSplitPdf = { navController.navigate(Routes.TOOL_SPLIT_PDF) }
        val onNavigateToProtectPdf = { navController.navigate(Routes.TOOL_PROTECT_PDF) }
        val onNavigateToBookmarks = { navController.navigate(Routes.TOOL_BOOKMARKS) }

        ToolsScreen(
            onOpenImageToPdf = onNavigateToImageToPdf,
            onOpenMergePdf = onNavigateToMergePdf,
            onOpenSplitPdf = onNavigateToSplitPdf,
            onOpenProtectPdf = onNavigateToProtectPdf,
            onOpenBookmarks = onNavigateToBookmarks,
        )
    }
}
