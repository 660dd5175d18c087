package kr.co.selraria.order.feature.agent

/** 이번 틱에 업데이트를 시도해도 되는지 */
sealed class UpdateDecision {
    /** 시도 가능 — [UpdateAttemptState] 는 타겟 기준 상태(타겟이 바뀌었으면 초기화된 상태) */
    data class Allowed(val state: UpdateAttemptState) : UpdateDecision()
    /** 이 타겟으로 [UpdateRetryPolicy.MAX_ATTEMPTS] 회 시도 — 자동 시도 중단 */
    data class Paused(val state: UpdateAttemptState) : UpdateDecision()
    /** 최소 간격([UpdateRetryPolicy.MIN_INTERVAL_MILLIS]) 안 지남 — [waitMillis] 후 재시도 */
    data class TooSoon(val state: UpdateAttemptState, val waitMillis: Long) : UpdateDecision()
    /** 날짜별 안전장치([UpdateRetryPolicy.MAX_ATTEMPTS_PER_DAY]) 도달 — 다음 날 재시도 */
    data class DailyLimit(val state: UpdateAttemptState) : UpdateDecision()
}
