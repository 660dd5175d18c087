package kr.co.selraria.order.feature.idlead

/** 광고별 노출 집계 한 건. count = 노출 수, firstAt/lastAt = 집계 구간. */
data class AdImpressionTally(val count: Int, val firstAt: Long, val lastAt: Long)
