package kr.co.selraria.order.feature.roomservice

/** Room-service request lifecycle. */
sealed interface RoomServiceState {
    data object Idle : RoomServiceState

    /** Charging the priced total before submitting. */
    data object Paying : RoomServiceState

    data object Submitting : RoomServiceState

    /**
     * Carries the total that was priced; zero means no payment ran before recording.
     */
    data class Done(val totalAmount: Long) : RoomServiceState

    /** Shown in the active locale — see [RoomServiceViewModel]. */
    data class Error(val message: String) : RoomServiceState
}
