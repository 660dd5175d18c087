package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Delivery time quote. Every field has a default, so a payload that leaves any of them out
 * still decodes.
 */
@Serializable
data class DeliveryEta(
    val prepMinutes: Int? = null,
    val prepKnown: Boolean = false,
    val travelMinutes: Int = 0,
    val distanceM: Int = 0,
    val totalMinutes: Int = 0,
    val fromMinutes: Int = 0,
    val toMinutes: Int = 0,
)
