/*
 * Fetches site notices through viewModel.api; a thrown exception becomes a failed Result instead.
 */
package kr.co.selraria.order

import kr.co.selraria.order.core.network.SiteNotice

private class RoomOrderViewModelNoticesJob(
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke(): Result<List<SiteNotice>> = runCatching { viewModel.api.notices() }
}
