package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * FlowCollector<Boolean> — idle 상태가 true 로 들어오면 보류 중인 주문과 취소를 재시도한다.
 *
 * retryPendingOrders + retryPendingCancels 양쪽 호출을 한 콜렉터에서 처리하며,
 * 각각 runCatching 으로 감싸 한쪽 실패가 다른 쪽을 막지 않게 한다.
 */
internal class PendingRetryCollector(
    private val scope: CoroutineScope,
    private val checkoutVm: CheckoutViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission means not idle, so nothing is retried.
        if (!value) return
        // Each retry is wrapped on its own, so a failing order retry still lets the cancel retry
        // run.
        runCatching { checkoutVm.retryPendingOrders() }
        runCatching { checkoutVm.retryPendingCancels() }
    }
}
