/*
 * Mirrors each value of a Boolean flow onto viewModel.idle: true pauses it, false resumes it.
 */
package kr.co.selraria.order

import kotlinx.coroutines.flow.FlowCollector

private class RoomOrderViewModelIdleCollector(
    private val viewModel: RoomOrderViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) viewModel.idle.pause() else viewModel.idle.resume()
    }
}
