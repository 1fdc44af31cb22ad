/*
 * Wires the image-to-PDF tool screen into navigation: back pops one entry, and the URI of a
 * finished PDF opens the viewer route in the tool's place.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.ImageToPdfScreen

class ImageToPdfDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        val onCompleted = { uri: String ->
            navController.navigate(Routes.viewerRoute(uri)) {
                // inclusive = true also removes the tool entry itself, so pressing back in the
                // viewer skips the finished tool and returns to the screen below it.
                popUpTo(Routes.TOOL_IMG_TO_PDF) { inclusive = true }
            }
        }
        ImageToPdfScreen(
            onNavigateBack = onBack,
            onPdfCreated = onCompleted,
        )
    }
}
