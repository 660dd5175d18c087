/*
 * Undoes the inquiry window's setup when its Compose effect is disposed. It detaches the lifecycle
 * observer, marks the hub window closed, and clears the view model's flags for inquiry window
 * visibility and shown answers.
 */
package kr.co.selraria.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kr.co.selraria.order.feature.hub.markHubWindowClosed

/**
 * 문의 창 lifecycle 정리.
 */
internal class InquiryWindowDisposable(
    private val inquiryLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: RoomOrderViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        inquiryLifecycle.lifecycle.removeObserver(observer)
        markHubWindowClosed()
        vm.setInquiryWindowVisible(false)
        vm.setInquiryAnswersShown(false)
    }
}
