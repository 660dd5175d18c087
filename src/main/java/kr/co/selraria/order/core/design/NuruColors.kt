package kr.co.selraria.order.core.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 디자인 시스템 색 토큰 셋 — 라이트와 다크 셋이 같은 의미 슬롯을 공유한다.
 */
@Immutable
data class NuruColors(
    // Brand red
    val brandRed: Color,
    val brandRedPressed: Color,
    val brandRedSubtle: Color,
    val brandRedOnSurface: Color,
    // Surface (page / card)
    val surfacePage: Color,
    val surfaceCard: Color,
    val borderSubtle: Color,
    // Neutral text
    val textPrimary: Color,
    val textBody: Color,
    val textSecondary: Color,
    val textDisabled: Color,
    val textOnBrand: Color,
    val inkBar: Color,
    // Scrim 계열
    val tileBadgeScrim: Color,
    val tileBadgeScrimStrong: Color,
    val soldOutScrim: Color,
    // 상태색 (success / warning / info)
    val statusSuccess: Color,
    val statusSuccessSubtle: Color,
    val statusWarning: Color,
    val statusWarningSubtle: Color,
    val statusWarningSurface: Color,
    val statusInfo: Color,
    val statusInfoSubtle: Color,
    // 다크 모드 여부
    val isDark: Boolean,
)
