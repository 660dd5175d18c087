package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** impression/multi 응답 항목. status 가 없으면 "error" 로 본다. */
@Serializable
data class AdImpressionMultiResult(val adId: String? = null, val status: String = "error")
