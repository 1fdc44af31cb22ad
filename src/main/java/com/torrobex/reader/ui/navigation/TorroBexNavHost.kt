/*
 * Holds the app's navigation. One NavController, created here, is passed to each destination
 * wrapper, which builds its screen and its callbacks from it. The bottom bar shows only while the
 * current route is one of the four tab routes, so tool, PIN setup and viewer screens appear
 * without it. A file opened from another app reaches the graph through a launched effect that
 * navigates to the viewer and then asks the caller to clear the uri.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.torrobex.reader.R
import com.torrobex.reader.TorroBexApp

/**
 * The bar's items follow this order, and the bar appears whenever the current route equals one of
 * these routes.
 */
private val tabs = listOf(
    BottomNavTab(Routes.HOME, R.string.nav_home, Icons.Rounded.Home),
    BottomNavTab(Routes.BROWSE, R.string.nav_browse, Icons.Rounded.Folder),
    BottomNavTab(Routes.TOOLS, R.string.nav_tools, Icons.Rounded.Build),
    BottomNavTab(Routes.SETTINGS, R.string.nav_settings, Icons.Rounded.Settings),
)

/**
 * The app's navigation graph: the four tabs with their bottom bar, the tools, PIN setup and the
 * viewer. A non-null [incomingUri] (a file opened from another app) opens the viewer, then
 * [onIncomingUriHandled] clears it.
 */
@Composable
fun TorroBexNavHost(incomingUri: String?, onIncomingUriHandled: () -> Unit) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val app = context.applicationContext as TorroBexApp
    val scope = rememberCoroutineScope()
    // This is read as state, so the bar recomposes on each navigation. It is null when there is no
    // current entry, and then no tab matches.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    // The effect is keyed on incomingUri, so it restarts only when the value changes. After the
    // caller clears it, the rerun finds null and does nothing, and a later non-null value opens
    // the viewer again.
    LaunchedEffect(incomingUri) {
        if (incomingUri != null) {
            navController.navigate(Routes.viewerRoute(incomingUri))
            onIncomingUriHandled()
        }
    }

    // Zero content insets leave system insets to the screens themselves, so the padding handed to
    // NavHost only makes room for the bottom bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            if (tabs.any { it.route == currentRoute }) {
                NavigationBar { with(NavBarItems(tabs, currentRoute, navController)) { invoke() } }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
            composable(Routes.HOME) { HomeRoute(navController)(this, it) }
            composable(Routes.BROWSE) { BrowseRoute(navController)(this, it) }
            composable(Routes.TOOLS) { with(ToolsDestination(navController)) { invoke(it) } }
            composable(Routes.SETTINGS) { with(SettingsDestination(navController)) { invoke(it) } }
            composable(Routes.TOOL_IMG_TO_PDF) { with(ImageToPdfDestination(navController)) { invoke(it) } }
            composable(Routes.TOOL_MERGE_PDF) { with(MergePdfDestination(navController)) { invoke(it) } }
            composable(Routes.TOOL_SPLIT_PDF) { with(SplitPdfDestination(navController)) { invoke(it) } }
            composable(Routes.TOOL_PROTECT_PDF) { with(ProtectPdfDestination(navController)) { invoke(it) } }
            composable(Routes.TOOL_BOOKMARKS) { with(BookmarksDestination(navController)) { invoke(it) } }
            // PIN setup is the only route given the composition's coroutine scope, the application
            // and the context.
            composable(Routes.PIN_SETUP) { PinSetupRoute(scope, app, context, navController)(this, it) }
            // A missing uri argument becomes an empty string and a missing page becomes -1, so the
            // viewer route resolves even when only the uri is given.
            composable(
                Routes.VIEWER_PATTERN,
                arguments = listOf(
                    navArgument("uri") { type = NavType.StringType; defaultValue = "" },
                    navArgument("page") { type = NavType.IntType; defaultValue = -1 }
                )
            ) { ViewerRoute(navController)(this, it) }
        }
    }
}
