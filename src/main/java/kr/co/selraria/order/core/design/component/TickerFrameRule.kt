package kr.co.selraria.order.core.design.component

/**
 * Ticker 프레임 시간 rule.
 */
object TickerFrameRule {
    /** 한 ticker frame 시간 ms — 1000ms / 30fps ≈ 33ms. */
    const val TICKER_FRAME_MS = 33L
}
