package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * Pending 재시도 watcher — idle 상태를 collect.
 *
 * 사용법:
 * ```
 * LaunchedEffect(Unit) { PendingRetryWatcher(vm, checkoutVm).apply { watch() } }
 * ```
 */
internal class PendingRetryWatcher(
    private val vm: RoomOrderViewModel,
    private val checkoutVm: CheckoutViewModel,
) {
    suspend fun CoroutineScope.watch() {
        // Suspends for as long as isIdle keeps emitting, and each true value starts one retry
        // pass.
        vm.idle.isIdle.collect(PendingRetryCollector(this, checkoutVm))
    }
}
