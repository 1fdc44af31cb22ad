/*
 * Wires the split-PDF tool screen into navigation: back pops one entry, and the URI of the created
 * PDF opens the viewer route in the tool's place.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.SplitPdfScreen

class SplitPdfDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        val onCompleted = { uri: String ->
            navController.navigate(Routes.viewerRoute(uri)) {
                // inclusive = true also drops the split tool entry, so back from the viewer lands
                // on whatever opened the tool, not on the tool again.
                popUpTo(Routes.TOOL_SPLIT_PDF) { inclusive = true }
            }
        }
        SplitPdfScreen(
            onNavigateBack = onBack,
            onPdfCreated = onCompleted,
        )
    }
}
