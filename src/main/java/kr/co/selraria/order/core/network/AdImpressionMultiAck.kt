package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** impression/multi 응답. results 는 요청 items 순서를 따른다. */
@Serializable
data class AdImpressionMultiAck(val results: List<AdImpressionMultiResult> = emptyList())
