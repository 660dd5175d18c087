package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

// 룸서비스 주문의 단건 아이템 payload.
@Serializable
data class RoomServiceOrderItemInput(
    val itemId: String,
    val quantity: Int,
)
