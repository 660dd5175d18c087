/*
 * Detaches a lifecycle observer when the DisposableEffect that registered it is disposed.
 */
package kr.co.selraria.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** MainActivity 의 DisposableEffect 결과 객체. */
internal class LifecycleObserverDisposable(
    private val hubLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Must receive the same observer instance that was added, or the original one stays attached.
     */
    override fun dispose() = hubLifecycle.lifecycle.removeObserver(observer)
}
