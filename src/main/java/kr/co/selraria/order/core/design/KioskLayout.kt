package kr.co.selraria.order.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 키오스크 화면 세로 배치 치수.
 *
 * - 전체 화면 높이: 800dp
 * - 상단 바: 74dp
 * - 하단 티커: 46dp
 * - 광고 영역: 나머지 높이
 */
object KioskLayout {
    val SCREEN_HEIGHT: Dp = 800.dp
    val TOP_BAR_HEIGHT: Dp = 74.dp
    val TICKER_HEIGHT: Dp = 46.dp
    /**
     * Derived, so resizing the top bar or ticker changes the ad area.
     */
    val AD_AREA_HEIGHT: Dp = SCREEN_HEIGHT - TOP_BAR_HEIGHT - TICKER_HEIGHT // 680dp
}
