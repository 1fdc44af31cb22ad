/*
 * On disposal, closes whichever engine the state holds at that moment; a null state does nothing.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.torrobex.reader.engine.PdfDocumentEngine

class EngineCloseDisposable(private val engineState: MutableState<PdfDocumentEngine?>) : DisposableEffectResult {
    override fun dispose() {
        engineState.value?.close()
    }
}
