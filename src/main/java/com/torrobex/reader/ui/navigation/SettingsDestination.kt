/*
 * Shows the settings screen and lets it push the PIN setup route on top; settings stays on the
 * back stack beneath, so back from PIN setup returns here.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.settings.SettingsScreen

class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        SettingsScreen(
            onNavigateToPinSetup = { navController.navigate(Routes.PIN_SETUP) },
        )
    }
}
