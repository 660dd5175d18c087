/*
 * Immutable cart snapshot whose amount, quantity count and store-id set are recomputed from items
 * on each access.
 */
package kr.co.selraria.order.feature.cart

data class CartState(val items: List<CartItem> = emptyList()) {
    val totalAmount: Long get() = items.sumOf { it.lineTotal }
    val totalCount: Int get() = items.sumOf { it.quantity }
    val storeIds: Set<String> get() = items.map { it.storeId }.toSet()
}
