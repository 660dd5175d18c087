package kr.co.selraria.order.feature.agent

/**
 * 자동 재업데이트 재시도 정책. 순수 로직 — `now` 주입.
 *
 * 타겟 버전당 최대 [MAX_ATTEMPTS]회 재시도하고, 그래도 안 되면 자동 시도를 멈춘다.
 * 시도 사이에는 최소 [MIN_INTERVAL_MILLIS] 간격을 두고, 날짜당 [MAX_ATTEMPTS_PER_DAY]회를
 * 넘지 않는다 (무한 재설치 루프 안전장치, 다음 날 재개).
 */
object UpdateRetryPolicy {

    /** 타겟 버전당 자동 시도 횟수. */
    const val MAX_ATTEMPTS = 10

    /** 재시도 최소 간격 (직전 시도로부터). 15분. */
    const val MIN_INTERVAL_MILLIS = 15L * 60L * 1_000L

    /** 날짜별 시도 상한 (무한 재설치 루프 안전장치). 날짜당 3회, 다음 날 재개. */
    const val MAX_ATTEMPTS_PER_DAY = 3

    /**
     * 현재 상태가 [target] 타겟을 추적하도록 정합. 타겟이 바뀌었으면 attempts 만 초기화하고
     * dayKey/dayAttempts 는 보존한다 — 타겟이 바뀌어도 날 단위 안전장치가 유지된다.
     */
    fun forTarget(state: UpdateAttemptState, target: String): UpdateAttemptState =
        if (state.targetVersion == target) {
            state
        } else {
            // A new target starts with no prior attempt, so the interval never holds back its
            // first try.
            UpdateAttemptState(
                targetVersion = target,
                attempts = 0,
                lastAttemptAt = 0L,
                lastError = null,
                dayKey = state.dayKey,
                dayAttempts = state.dayAttempts,
            )
        }

    /** [now] 가 속한 날의 누적 시도 횟수 (날짜가 달라졌으면 0). */
    fun attemptsToday(state: UpdateAttemptState, now: Long): Int =
        if (state.dayKey == DailyReboot.dayKey(now)) state.dayAttempts else 0

    /** 이번 틱 업데이트 시도가 허용되는지 판정 */
    fun decide(state: UpdateAttemptState, target: String, now: Long): UpdateDecision {
        val s = forTarget(state, target)
        if (s.attempts >= MAX_ATTEMPTS) return UpdateDecision.Paused(s)
        // This is checked after Paused, so a target with no attempts left reports Paused even when
        // today's cap is also reached.
        if (attemptsToday(s, now) >= MAX_ATTEMPTS_PER_DAY) return UpdateDecision.DailyLimit(s)
        val since = now - s.lastAttemptAt
        // A first attempt skips the gap, and so does a negative gap from a clock set back. If the
        // last attempt was at 10:00 and it is now 10:05, the wait is 10 minutes.
        if (s.attempts > 0 && since in 0 until MIN_INTERVAL_MILLIS) {
            return UpdateDecision.TooSoon(s, MIN_INTERVAL_MILLIS - since)
        }
        return UpdateDecision.Allowed(s)
    }

    /** 시도 시작 단계 — attempts/dayAttempts 증가, lastAttemptAt 갱신, lastError 초기화 */
    fun begin(state: UpdateAttemptState, target: String, now: Long): UpdateAttemptState {
        val s = forTarget(state, target)
        return s.copy(
            attempts = s.attempts + 1,
            lastAttemptAt = now,
            lastError = null,
            dayKey = DailyReboot.dayKey(now),
            dayAttempts = attemptsToday(s, now) + 1,
        )
    }

    /** 실패 원인을 lastError 로 기록 (attempts 는 begin 에서 이미 증가) */
    fun fail(state: UpdateAttemptState, error: String?): UpdateAttemptState =
        state.copy(lastError = shortError(error))

    /** 추적 상태를 완전 초기화 */
    fun reset(): UpdateAttemptState = UpdateAttemptState()

    /** 에러 메시지를 한 줄, 최대 120자로 축약 (비었으면 "unknown") */
    fun shortError(error: String?): String =
        (error?.takeIf { it.isNotBlank() } ?: "unknown").replace('\n', ' ').take(120)

    /** 상태 한 줄 요약 (로그용). paused 여부 명시. 날짜 단위 시도 카운트도 포함. */
    fun describe(state: UpdateAttemptState, paused: Boolean): String {
        val tag = if (paused) "update_paused" else "update_attempt"
        return "$tag: target=${state.targetVersion} attempts=${state.attempts}/${MAX_ATTEMPTS}" +
            " last_error=${state.lastError ?: "-"}" +
            " day=${state.dayAttempts}/$MAX_ATTEMPTS_PER_DAY" +
            if (paused) " — 원격 clear_cache 로 다시 10회" else ""
    }
}
