/*
 * Clears viewModel.hubTileCache whenever an emitted serial differs from the value held in the
 * shared seen reference.
 */
package kr.co.selraria.order

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class RoomOrderViewModelTileCacheCollector(
    private val seen: Ref.IntRef,
    private val viewModel: RoomOrderViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(serial: Int) {
        // Emitting 3, 3, 4 clears twice.
        if (serial != seen.element) {
            seen.element = serial
            viewModel.hubTileCache.clear()
        }
    }
}
