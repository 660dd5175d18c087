package kr.co.selraria.order.feature.agent

/**
 * heartbeat 회복 규칙 (순수).
 *
 *  - 실패한 heartbeat는 같은 주기 안에서 [RETRY_DELAYS_MS] 간격으로 다시 보낸다([retryPlan]).
 *  - 다른 요청이 성공하거나 push가 오면, heartbeat가 오래됐을 때만 즉시 보낸다([shouldNudge]).
 */
object HeartbeatResilience {
    /** 실패 뒤 재시도까지의 대기(ms): 30초, 1분, 2분, 5분, 10분. */
    val RETRY_DELAYS_MS: List<Long> = listOf(30_000L, 60_000L, 120_000L, 300_000L, 600_000L)

    /** 마지막 성공이 이보다 오래되면 기회 heartbeat를 보낸다. */
    const val STALE_MS: Long = 10 * 60_000L

    /** 기회 heartbeat 사이의 최소 간격. 요청이 몰려도 이 간격 안에서는 다시 보내지 않는다. */
    const val NUDGE_MIN_GAP_MS: Long = 60_000L

    /**
     * 기회 heartbeat를 보낼지.
     * 최근 [NUDGE_MIN_GAP_MS] 안에 시도했으면 보내지 않는다. 그 밖에는 직전 시도가 실패했거나,
     * 성공한 적이 없거나, 마지막 성공이 [STALE_MS] 이상 지났으면 보낸다.
     */
    fun shouldNudge(now: Long, lastOkAt: Long, lastAttemptAt: Long, lastFailed: Boolean): Boolean {
        // A clock that went backwards does not block the nudge.
        if (lastAttemptAt > 0L && now >= lastAttemptAt && now - lastAttemptAt < NUDGE_MIN_GAP_MS) return false
        // A failed last attempt always nudges once the minimum gap has passed, even if the last
        // success is recent.
        if (lastFailed) return true
        // Zero or negative means no success has been recorded yet.
        if (lastOkAt <= 0L) return true
        // Example: a success exactly 10 minutes ago nudges (>=). A success stamped in the future
        // means the clock went back, so nudge too.
        return now < lastOkAt || now - lastOkAt >= STALE_MS
    }

    /**
     * 주기 [intervalMs] 안에서 쓸 재시도 대기 목록. 누적 대기가 주기에 닿기 전까지의 항목만 남긴다.
     */
    fun retryPlan(intervalMs: Long, delays: List<Long>): List<Long> {
        // Example: interval 300_000 gives [30_000, 60_000, 120_000]. Adding 300_000 would reach
        // 510_000, which is at least the interval.
        val plan = mutableListOf<Long>()
        var total = 0L
        for (d in delays) {
            // Negative delays are dropped. A zero delay is kept.
            if (d < 0L) continue
            // The first delay that reaches the interval stops the plan, even if a later delay is
            // shorter. A sum exactly equal to the interval is excluded.
            if (total + d >= intervalMs) break
            total += d
            plan.add(d)
        }
        return plan
    }

    /** 요청 경로가 heartbeat 경로인가. */
    fun isHeartbeatPath(apiPath: String): Boolean =
        apiPath.substringBefore('?').trimEnd('/').endsWith("/heartbeat")
}
