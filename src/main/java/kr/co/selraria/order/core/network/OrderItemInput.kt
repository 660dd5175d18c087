/*
 * Serializable order line holding product, quantity, unit price and chosen options, which default
 * to empty when omitted.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemInput(
    val productId: String,
    val quantity: Int,
    val unitPrice: Long,
    val selectedOptions: List<SelectedOptionInput> = emptyList(),
)
