/*
 * Collects checkout states, maps each to a step name and reports it to the room order view model,
 * with the reason for errors.
 */
package kr.co.selraria.order

import kotlinx.coroutines.flow.FlowCollector
import kr.co.selraria.order.feature.payment.CheckoutState

internal class CheckoutStepTracker(
    private val vm: RoomOrderViewModel,
) : FlowCollector<CheckoutState> {
    override suspend fun emit(value: CheckoutState) {
        val step = when (value) {
            is CheckoutState.Validating -> "validating"
            is CheckoutState.Paying -> "paying"
            is CheckoutState.Submitting -> "submitting"
            is CheckoutState.Done -> "done"
            is CheckoutState.Error -> "error"
            else -> null
        }
        val reason = (value as? CheckoutState.Error)?.reason
        if (step != null) vm.trackCheckoutStep(step, reason)
    }
}
