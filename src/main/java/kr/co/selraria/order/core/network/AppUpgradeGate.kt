package kr.co.selraria.order.core.network

/**
 * 426 응답에 대해 업데이트 콜백을 부를지 결정한다.
 * 마지막으로 허용한 뒤 [minIntervalMs] 안쪽의 재관측은 무시해 반복 호출을 막는다.
 */
class AppUpgradeGate(
    private val minIntervalMs: Long = MIN_INTERVAL_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var lastAt: Long? = null

    /** 426 이고 마지막 허용 후 최소 간격이 지났을 때만 true. */
    @Synchronized
    fun shouldCheck(code: Int): Boolean {
        if (code != UPGRADE_REQUIRED) return false
        val t = now()
        val last = lastAt
        // Null means nothing allowed yet, so the first 426 passes. Allowed at 0 ms: 59,999 ms is
        // refused, 60,000 ms passes.
        if (last != null && t - last < minIntervalMs) return false
        lastAt = t
        return true
    }

    companion object {
        const val UPGRADE_REQUIRED = 426

        /** 동일 426 에 대한 재호출 최소 간격. */
        const val MIN_INTERVAL_MS = 60_000L
    }
}
