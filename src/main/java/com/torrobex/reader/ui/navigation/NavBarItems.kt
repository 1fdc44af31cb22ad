/*
 * Draws one bottom bar item per tab, marking as selected the item whose route equals the current
 * route, and on click switches tabs through the controller with per-tab state saved and restored.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Renders a bottom-navigation [NavigationBarItem] for each of the given tabs.
 */
internal class NavBarItems(
    private val tabs: List<BottomNavTab>,
    private val currentRoute: String?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun RowScope.invoke() {
        tabs.forEach { tab ->
            val onTabClick = remember(navController, tab) {
                { navigateToTab(navController, tab) }
            }

            NavigationBarItem(
                selected = currentRoute == tab.route,
                onClick = onTabClick,
                icon = { TabIcon(tab) },
                label = { TabLabel(tab) },
            )
        }
    }

    /** Single-top navigate that pops to the start destination, saving and restoring tab state. */
    private fun navigateToTab(controller: NavHostController, tab: BottomNavTab) {
        controller.navigate(tab.route) {
            // Popping back to the graph's start destination keeps tab switches from piling up on
            // the back stack, and saveState keeps the popped tabs' state so it can be restored
            // later.
            popUpTo(controller.graph.findStartDestination().id) { saveState = true }
            // Selecting the tab already on top does not push a second copy of it.
            launchSingleTop = true
            // Brings back whatever state was saved for this tab by an earlier pop.
            restoreState    = true
        }
    }
}

@Composable
internal fun TabIcon(tab: BottomNavTab) = Icon(tab.icon, contentDescription = null)

@Composable
internal fun TabLabel(tab: BottomNavTab) = Text(stringResource(tab.labelRes))
