package kr.co.selraria.order.feature.search

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose for the search-tab softInputMode override: restores the
 * captured mode when both the window and the mode are known.
 */
internal class SoftInputRestore(
    private val window: Window?,
    private val before: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either value was unknown at capture, nothing is restored and the window keeps its
        // current mode.
        if (window != null && before != null) window.setSoftInputMode(before)
    }
}
