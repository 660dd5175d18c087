/*
 * Serializable page of guest orders; absent fields decode as an empty list and total 0.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderPage(
    val items: List<GuestOrder> = emptyList(),
    val total: Int = 0,
)
