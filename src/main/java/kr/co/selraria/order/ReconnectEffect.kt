package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope
import kr.co.selraria.order.core.network.NetworkMonitor
import kr.co.selraria.order.core.network.ReconnectSignal
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * 자동 재연결 시 미제출 주문 재제출 + 전체 재조회 (MainActivity 분리).
 * 복귀 신호를 하나씩 수집해 각 복구 단계를 순서대로 실행한다.
 */
internal suspend fun CoroutineScope.collectReconnects(
    checkoutVm: CheckoutViewModel,
    vm: RoomOrderViewModel,
) {
    // Suspends while the signal flow runs; each emission is fully handled before the next one is
    // collected.
    ReconnectSignal.restored(NetworkMonitor.online).collect(ReconnectCollector(this, checkoutVm, vm))
}
