package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 멀티 노출 보고의 광고별 항목. */
@Serializable
data class AdImpressionMultiItemDto(
    val adId: String,
    val count: Int,
    val periodStart: String,
    val periodEnd: String,
)
