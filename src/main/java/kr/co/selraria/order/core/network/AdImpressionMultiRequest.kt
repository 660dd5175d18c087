package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 멀티 슬롯 노출 일괄 보고 body */
@Serializable
data class AdImpressionMultiRequest(val items: List<AdImpressionMultiItemDto>)
