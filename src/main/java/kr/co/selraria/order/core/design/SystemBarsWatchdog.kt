package kr.co.selraria.order.core.design

/**
 * 전체 화면 모드에서 시스템 바를 다시 숨기기까지의 지연(ms).
 */
object SystemBarsWatchdog {
    /**
     * 4,000 ms, which is 4 seconds, before the system bars are hidden again.
     */
    const val REHIDE_DELAY_MS = 4_000L
}
