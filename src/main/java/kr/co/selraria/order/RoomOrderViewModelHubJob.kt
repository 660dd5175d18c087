/*
 * Fetches hub tiles through viewModel.api; a thrown exception becomes a failed Result.
 */
package kr.co.selraria.order

import kr.co.selraria.order.core.network.HubTile

private class RoomOrderViewModelHubJob(
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke(): Result<List<HubTile>> = runCatching { viewModel.api.hub() }
}
