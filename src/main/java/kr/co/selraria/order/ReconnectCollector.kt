/*
 * Runs a fixed recovery sequence each time a network-restored signal arrives: resubmit pending
 * orders, resubmit pending cancels, flush acks, refresh, then check for an update.
 */
package kr.co.selraria.order

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kr.co.selraria.order.core.sync.SyncTrigger
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/** 망 복귀 신호마다 복구 단계를 순서대로 실행하는 수집자. */
internal class ReconnectCollector(
    private val scope: CoroutineScope,
    private val checkoutVm: CheckoutViewModel,
    private val vm: RoomOrderViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Log.i("NuruNet", "망 복귀 — 미제출 재제출·재조회·버전 확인 1회")
        // 각 단계의 실패는 다음 단계를 막지 않는다.
        runCatching { checkoutVm.retryPendingOrders() }
        runCatching { checkoutVm.retryPendingCancels() }
        // Skipped without error when agentLoop is null; the same holds for the update check below.
        runCatching { vm.agentLoop?.flushAcks() }
        // Only this step's failure is reported, under the "reconnect" tag; failures of the other
        // steps are discarded.
        runCatching { vm.forceRefresh(SyncTrigger.RECONNECT) }
            .onFailure { AppErrorReport.report("reconnect", it) }
        // Runs last, after the refresh has been attempted.
        runCatching { vm.agentLoop?.maybeAutoUpdate() }
    }
}
