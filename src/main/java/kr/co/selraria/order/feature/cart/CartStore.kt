/*
 * Keeps the app-wide cart as a StateFlow of CartState. Every change builds a new list and replaces
 * the whole state, so collectors see each edit as one emission. Quantities pass through
 * capToStock, which lowers them to maxQuantity only when one is set.
 */
package kr.co.selraria.order.feature.cart

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 수량은 재고(max) 안으로만 둔다. */
fun capToStock(quantity: Int, maxQuantity: Int?): Int =
    if (maxQuantity != null) minOf(quantity, maxQuantity) else quantity

@Singleton
class CartStore @Inject constructor() {
    private val _state = MutableStateFlow(CartState())
    val state: StateFlow<CartState> = _state

    fun add(item: CartItem) {
        val items = _state.value.items.toMutableList()
        // Lines match on product plus the full option list, so the same product with different
        // options stays a separate line.
        val i = items.indexOfFirst { it.productId == item.productId && it.selectedOptions == item.selectedOptions }
        // The merged quantity is capped by the existing line's maxQuantity: 3 in the cart plus 4
        // added with a max of 5 gives 5.
        if (i >= 0) items[i] = items[i].copy(quantity = capToStock(items[i].quantity + item.quantity, items[i].maxQuantity))
        else items.add(item.copy(quantity = capToStock(item.quantity, item.maxQuantity)))
        _state.value = CartState(items)
    }

    fun updateQuantity(lineKey: String, quantity: Int) {
        // A zero or negative quantity removes the line rather than storing it.
        val items = if (quantity <= 0) {
            _state.value.items.filter { it.lineKey != lineKey }
        } else {
            _state.value.items.map { if (it.lineKey == lineKey) it.copy(quantity = capToStock(quantity, it.maxQuantity)) else it }
        }
        _state.value = CartState(items)
    }

    fun clear() { _state.value = CartState() }
}
