package kr.co.selraria.order

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class RoomOrderViewModelHubReloadCollector(
    private val seen: Ref.IntRef,
    private val viewModel: RoomOrderViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(serial: Int) {
        // 마지막으로 본 값과 serial이 다를 때만 타일 재취득을 요청.
        if (serial != seen.element) {
            // Set before the request, so a throwing requestHubReload still leaves this serial
            // marked as seen.
            seen.element = serial
            viewModel.requestHubReload("서버 회복")
        }
    }
}
