package kr.co.selraria.order.feature.agent

/** 프로세스 메모리에만 두는 업데이트 시도 기록. */
class InMemoryUpdateAttemptStore : UpdateAttemptStore {
    /**
     * The whole state is replaced on save. It is gone when the process ends.
     */
    @Volatile private var state = UpdateAttemptState()

    override fun load(): UpdateAttemptState = state

    override fun save(state: UpdateAttemptState) {
        this.state = state
    }
}
