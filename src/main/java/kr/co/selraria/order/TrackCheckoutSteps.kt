package kr.co.selraria.order

import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * Reports each checkout state transition (validating, paying, submitting,
 * done, error) to [RoomOrderViewModel.trackCheckoutStep], passing the error
 * reason along for the error state.
 */
internal suspend fun CheckoutViewModel.trackCheckoutSteps(vm: RoomOrderViewModel) {
    // Suspends the calling coroutine until the flow completes or the coroutine is cancelled.
    state.collect(CheckoutStepTracker(vm))
}
