/*
 * On disposal, clears the keep-screen-on flag from the window; with no window the call does
 * nothing.
 */
package com.torrobex.reader.ui.viewer

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
