package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 한 광고의 기간 노출 집계 body. */
@Serializable
data class AdImpressionBatchRequest(
    val count: Int,
    val periodStart: String,
    val periodEnd: String,
)
