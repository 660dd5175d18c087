/*
 * Loads the language list through viewModel.api; a thrown exception becomes a failed Result.
 */
package kr.co.selraria.order

import kr.co.selraria.order.core.network.LanguageDto

private class RoomOrderViewModelLanguagesJob(
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke(): Result<List<LanguageDto>> = runCatching { viewModel.api.languages() }
}
