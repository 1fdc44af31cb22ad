/*
 * Makes the protect-PDF route's content. Back pops the stack. A created PDF's uri opens in the
 * viewer after every entry up to and including the protect tool is removed, so Back from that
 * viewer lands on whatever was below the tool.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.ProtectPdfScreen

class ProtectPdfDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        val onCompleted = { uri: String ->
            navController.navigate(Routes.viewerRoute(uri)) {
                // The viewer replaces the finished tool, so Back from it skips the protect screen.
                popUpTo(Routes.TOOL_PROTECT_PDF) { inclusive = true }
            }
        }
        ProtectPdfScreen(
            onNavigateBack = onBack,
            onPdfCreated = onCompleted,
        )
    }
}
