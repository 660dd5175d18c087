package kr.co.selraria.order.feature.inquiry

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

/** Removes the global layout listener from the view on dispose; failures are ignored. */
internal class GlobalLayoutListenerDisposer(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal errors are swallowed so dispose itself never throws.
        runCatching {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
