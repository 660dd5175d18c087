package kr.co.selraria.order.feature.catalog

/**
 * 매장 주간 영업시간 한 행 — 요일과 그날의 영업 시작·종료 시각.
 */
data class WeeklyHour(
    val dayOfWeek: Int,
    val openTime: String,
    val closeTime: String,
)
