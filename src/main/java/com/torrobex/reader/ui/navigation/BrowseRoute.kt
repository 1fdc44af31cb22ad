/*
 * Wraps the browse screen as a navigation destination whose open callback pushes a viewer route
 * for the chosen URI onto the controller's back stack.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.browse.BrowseScreen

/**
 * Browse tab composable route.
 */
class BrowseRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the controller, so the screen receives one stable lambda until the controller
        // instance changes.
        val onOpen = remember(navController) { { uri: String -> navController.navigate(Routes.viewerRoute(uri)) } }
        BrowseScreen(onOpen = onOpen)
    }
}
