/*
 * Kotlinx-serializable cart line for validation; selectedOptions becomes an empty list when
 * omitted from input.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CartValidateItem(
    val productId: String,
    val quantity: Int,
    val unitPrice: Long,
    val selectedOptions: List<SelectedOptionInput> = emptyList(),
)
