/*
 * Processes agentLoop commands as a Result, which holds null when agentLoop is null.
 */
package kr.co.selraria.order

private class RoomOrderViewModelCommandsJob(
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke(): Result<Unit?> = runCatching { viewModel.agentLoop?.processCommands() }
}
