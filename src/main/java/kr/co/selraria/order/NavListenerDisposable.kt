/*
 * Detaches a navigation destination listener when its DisposableEffect is disposed.
 */
package kr.co.selraria.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/** MainActivity 의 DisposableEffect 결과 객체. */
internal class NavListenerDisposable(
    private val nav: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    /**
     * Removal matches by instance, so the listener given here must be the one registered on this
     * controller.
     */
    override fun dispose() = nav.removeOnDestinationChangedListener(listener)
}
