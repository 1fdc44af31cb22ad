package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.ToolsScreen

/**
 * Each tool route is pushed on top of the tools screen, so Back from a tool returns here.
 */
class ToolsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Routes must match those registered in the graph; navigate throws
        // IllegalArgumentException for an unknown route.
        val onNavigateToImageToPdf = { navController.navigate("tool/img_to_pdf") }
        val onNavigateToMergePdf = { navController.navigate("tool/merge_pdf") }
        val onNavigateToSplitPdf = { navController.navigate("tool/split_pdf") }
        val onNavigateToProtectPdf = { navController.navigate("tool/protect_pdf") }
        val onNavigateToBookmarks = { navController.navigate("tool/bookmarks") }

        ToolsScreen(
            onOpenImageToPdf = onNavigateToImageToPdf,
            onOpenMergePdf = onNavigateToMergePdf,
            onOpenSplitPdf = onNavigateToSplitPdf,
            onOpenProtectPdf = onNavigateToProtectPdf,
            onOpenBookmarks = onNavigateToBookmarks,
        )
    }
}
