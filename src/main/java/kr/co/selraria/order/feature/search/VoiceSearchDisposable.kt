package kr.co.selraria.order.feature.search

import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose for the search voice controller: clears the level callback,
 * then cancels and releases the controller.
 */
internal class VoiceSearchDisposable(
    private val voice: VoiceSearchController,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the level callback before stopping the controller. Release comes last, after
        // cancel.
        voice.onLevel = null
        voice.cancel()
        voice.release()
    }
}
