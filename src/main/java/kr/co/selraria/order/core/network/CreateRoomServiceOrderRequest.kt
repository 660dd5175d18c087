/*
 * Holds the items of a room service order, plus an optional customer request and van fields, for
 * kotlinx.serialization.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so a missing key decodes to null.
 */
@Serializable
data class CreateRoomServiceOrderRequest(
    val items: List<RoomServiceOrderItemInput>,
    val customerRequest: String? = null,
    val vanTrid: String? = null,
    val vanRawRequest: String? = null,
    val vanRawResponse: String? = null,
)
