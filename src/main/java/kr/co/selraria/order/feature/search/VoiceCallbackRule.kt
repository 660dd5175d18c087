package kr.co.selraria.order.feature.search

/**
 * 음성 콜백의 순수 규칙 — 재시도 허가와 늦은 콜백 수락 판정.
 */
object VoiceCallbackRule {

    /** 허용하는 재시도 횟수. */
    const val MAX_RETRIES = 1

    /** 재시도를 허가할 것인가 — [MAX_RETRIES] 미만이고 [VoiceEngineRule.shouldRetry]가 허가할 때. */
    fun mayRetry(
        code: Int,
        readySeen: Boolean,
        attemptIndex: Int,
        attemptCount: Int,
        retriesUsed: Int,
    ): Boolean =
        retriesUsed < MAX_RETRIES && VoiceEngineRule.shouldRetry(code, readySeen, attemptIndex, attemptCount)

    /**
     * 콜백 수락 가드. 현재 세션·시도의 콜백이고 아직 결론이 나지 않았을 때만 받는다.
     */
    fun accept(cbSession: Int, curSession: Int, cbAttempt: Int, curAttempt: Int, settled: Boolean): Boolean =
        cbSession == curSession && cbAttempt == curAttempt && !settled
}
