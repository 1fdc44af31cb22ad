/*
 * Makes the bookmarks route's content: invoked on the animated content scope with a back stack
 * entry, it shows BookmarksScreen, pops the back stack for Back, and opening a bookmark pushes the
 * viewer route with that bookmark's uri and page.
 */
package com.torrobex.reader.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.ui.tools.BookmarksScreen

class BookmarksDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // The list stays beneath the viewer, so Back from the document returns to it.
        val onOpen = { uri: String, page: Int -> navController.navigate(Routes.viewerRoute(uri, page)) }
        BookmarksScreen(
            onNavigateBack = onBack,
            onOpenBookmark = onOpen,
        )
    }
}
