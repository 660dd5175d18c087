package kr.co.selraria.order.core.design.component

/** A single cart line. */
data class CartLine(
    val key: String,
    val name: String,
    val quantity: Int,
    val lineTotal: Long,
    val imageUrl: String? = null,
    val onQuantityChange: ((Int) -> Unit)? = null,
    /** Upper bound for the quantity; null = unlimited. */
    val maxQuantity: Int? = null,
    /** Selected-option summary, or null if none. */
    val optionSummary: String? = null,
)
