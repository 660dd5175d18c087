/*
 * Serializable order line; absent fields decode as an empty product name and quantity 1.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderItem(
    val productNameSnapshot: String = "",
    val quantity: Int = 1,
)
