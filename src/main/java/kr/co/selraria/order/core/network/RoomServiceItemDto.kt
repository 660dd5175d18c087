package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// 룸서비스 단일 아이템 DTO.
@Serializable
data class RoomServiceItemDto(
    val id: String,
    val nameI18n: Map<String, String> = emptyMap(),
    val descriptionI18n: JsonObject? = null,
    val iconUrl: String? = null,
    val price: Long = 0,
)
