package kr.co.selraria.order.core.network

/**
 * 인증 회수 판정기. 401, 또는 "/v1/kiosk/" 경로 GET 의 403 을 거절로 센다.
 * 거절은 [gapMs] 이상 떨어져 있어야 연속 횟수에 더해지고(첫 거절은 항상 셈),
 * 2xx 응답은 연속 횟수를 초기화한다. 연속 횟수가 [threshold] 에 닿았을 때
 * isBusy 가 아니면 횟수를 초기화하고 onRevoked 를 부른다.
 *
 * 판정은 스레드 안전하다(@Synchronized).
 */
class AuthRevocationPolicy(
    private val threshold: Int = 3,
    private val gapMs: Long = GAP_MS,
    private val isBusy: () -> Boolean,
    private val onRevoked: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var streak = 0
    /**
     * Only read when streak is nonzero, so the subtraction never starts from MIN_VALUE.
     */
    private var lastCountedAt = Long.MIN_VALUE

    @Synchronized
    fun observe(method: String, path: String, code: Int) {
        val rejected = code == 401 || (code == 403 && method == "GET" && path.startsWith("/v1/kiosk/"))
        if (code in 200..299) {
            streak = 0
            return
        }
        if (!rejected) return

        val t = now()
        // With 5000 ms, rejections at 0, 3000 and 5000 ms count as 2.
        if (streak == 0 || t - lastCountedAt >= gapMs) {
            streak += 1
            lastCountedAt = t
        }
        // While busy the streak stays put, so any later rejection fires once not busy.
        if (streak >= threshold && !isBusy()) {
            streak = 0
            onRevoked()
        }
    }

    companion object {
        /** 연속 거절로 셀 최소 간격. */
        const val GAP_MS = 5000L
    }
}
