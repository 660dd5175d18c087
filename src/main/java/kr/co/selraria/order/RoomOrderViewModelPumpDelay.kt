/*
 * Suspends for wait milliseconds, then calls viewModel.pumpRead; cancellation during the delay
 * skips the read.
 */
package kr.co.selraria.order

import kotlinx.coroutines.delay

private class RoomOrderViewModelPumpDelay(
    private val wait: Long,
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke() {
        delay(wait)
        viewModel.pumpRead()
    }
}
