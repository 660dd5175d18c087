package kr.co.selraria.order

/** 아무 작업도 하지 않는 코루틴 본문. */
private class RoomOrderViewModelTask10 {
    /**
     * Completes at once without suspending, so awaiting it costs nothing.
     */
    suspend operator fun invoke() {
    }
}
