/*
 * Detaches the destination listener held as screenListener when its DisposableEffect is disposed.
 */
package kr.co.selraria.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/** MainActivity 의 DisposableEffect 결과 객체. */
internal class ScreenNavListenerDisposable(
    private val nav: NavHostController,
    private val screenListener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    /**
     * Works like NavListenerDisposable but holds its own listener, so each one is removed
     * independently.
     */
    override fun dispose() = nav.removeOnDestinationChangedListener(screenListener)
}
