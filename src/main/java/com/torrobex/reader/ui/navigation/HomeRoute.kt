/*
 * Wraps the home screen as a navigation destination; opening an item navigates to the viewer route
 * built from that item's URI.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.home.HomeScreen

/**
 * Home tab composable route.
 */
class HomeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller so recomposition hands the home screen the same callback
        // instance each time.
        val onOpen = remember(navController) { { uri: String -> navController.navigate(Routes.viewerRoute(uri)) } }
        HomeScreen(onOpen = onOpen)
    }
}
