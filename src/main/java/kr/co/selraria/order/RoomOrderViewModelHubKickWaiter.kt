package kr.co.selraria.order

/** hubKick 채널에 신호가 들어올 때까지 대기한다. */
private class RoomOrderViewModelHubKickWaiter(
    private val viewModel: RoomOrderViewModel,
) {
    suspend operator fun invoke() {
        // Takes one signal off the channel, so a second waiter needs another send.
        viewModel.hubKick.receive()
    }
}
