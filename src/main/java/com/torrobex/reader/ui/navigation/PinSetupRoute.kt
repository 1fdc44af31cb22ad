/*
 * Hosts the lock screen in setup mode. A submitted PIN is stored through the app's user
 * preferences inside a coroutine, then a toast confirms it and the route pops itself. Cancelling
 * only pops the back stack. The coroutine scope is supplied by the caller, so the save runs in
 * that scope rather than in the composition.
 */
package com.torrobex.reader.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrobex.reader.TorroBexApp
import com.torrobex.reader.R
import com.torrobex.reader.ui.lock.AppLockScreen
import com.torrobex.reader.ui.lock.PinScreenMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * PIN-setup composable route.
 * On submit saves the PIN, shows a toast, and pops the back stack.
 */
class PinSetupRoute(
    private val coroutineScope: CoroutineScope,
    private val app: TorroBexApp,
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember each callback so AppLockScreen receives the same lambda
        // instance across recompositions.
        val onSubmit: (String) -> Unit = remember(coroutineScope, app, context, navController) { { pin: String ->
            coroutineScope.launch {
                // This call runs first, so the toast and the pop happen only after it returns; if
                // it throws, the coroutine ends before either of them.
                app.userPreferences.setPinLock(pin)
                Toast.makeText(context, R.string.lock_pin_saved, Toast.LENGTH_SHORT).show()
                // The pop happens inside the coroutine, so the setup screen stays on the stack
                // until the save has finished.
                navController.popBackStack()
            }
        } }
        val onCancel: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AppLockScreen(
            mode     = PinScreenMode.SETUP,
            onSubmit = onSubmit,
            onCancel = onCancel,
        )
    }
}
