package kr.co.selraria.order.feature.kioskadmin

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 관리자 세션 발급 재시도 정책 — 순수 함수.
 *
 * 단계별 백오프 + ±20% 지터 — 여러 키오스크가 같은 순간에 재시도하지 않도록 흩어 놓는다.
 */
object SessionRetryPolicy {

    enum class Outcome { OK, FAILED, NO_CONVENIENCE }

    /**
     * 발급 결과를 분류한다. 성공했어도 편의매장 ID 가 비어 있으면 [Outcome.NO_CONVENIENCE].
     */
    fun outcomeOf(succeeded: Boolean, convenienceStoreId: String?): Outcome = when {
        // Failure is checked first, so the ID is ignored when issuing fails.
        !succeeded -> Outcome.FAILED
        // A blank ID counts the same as null.
        convenienceStoreId.isNullOrBlank() -> Outcome.NO_CONVENIENCE
        else -> Outcome.OK
    }

    const val FAILED_STEADY_MS: Long = 60_000L
    const val NO_CONVENIENCE_STEADY_MS: Long = 300_000L

    /**
     * 재시도 초반 대기(ms). 단계를 넘기면 결과별 고정 대기를 쓴다.
     */
    val RAMP_MS = listOf(2_000L, 5_000L, 15_000L, 30_000L)
    const val JITTER_RATIO = 0.2

    /** 결과별 고정 대기(ms). [Outcome.OK] 면 null. */
    fun steadyMs(outcome: Outcome): Long? = when (outcome) {
        Outcome.OK -> null
        Outcome.FAILED -> FAILED_STEADY_MS
        Outcome.NO_CONVENIENCE -> NO_CONVENIENCE_STEADY_MS
    }

    /**
     * 다음 대기. [Outcome.OK] 면 null.
     *
     * [attempt] 는 지금까지 몇 번째 재시도인지(0부터). [unitRandom] 은 0..1.
     * @return 대기. OK 면 null, 그 외는 ms.
     */
    fun nextDelayMs(outcome: Outcome, attempt: Int, unitRandom: Double = 0.5): Long? {
        val steady = steadyMs(outcome) ?: return null
        // Attempts 0 to 3 wait 2s, 5s, 15s and 30s. From attempt 4 the wait is 60s for FAILED or
        // 300s for NO_CONVENIENCE. A negative attempt counts as 0.
        val base = RAMP_MS.getOrElse(attempt.coerceAtLeast(0)) { steady }
        // unitRandom 0 gives -20%, 0.5 gives 0% and 1 gives +20%. For example, base 5000 with
        // unitRandom 1.0 gives 6000.
        val spread = (unitRandom.coerceIn(0.0, 1.0) * 2 - 1) * JITTER_RATIO
        return Math.round(base * (1.0 + spread))
    }
}
