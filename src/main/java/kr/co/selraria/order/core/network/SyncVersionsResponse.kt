package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * `versions` 는 구체적인 타입 없이 그대로 받는 JSON 입니다.
 */
@Serializable
data class SyncVersionsResponse(
    val versions: JsonElement,
    val serverTime: String
)
