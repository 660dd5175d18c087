package kr.co.selraria.order.feature.cart

/** A same-store slice of the cart. */
data class PayGroup(
    val storeId: String,
    val storeName: String,
    /** Estimated prep time (minutes) for this store; null if not known. */
    val preparationMinutes: Int?,
    val lines: List<PayLine>,
) {
    /**
     * Recomputed on every read; a group with no lines yields 0.
     */
    val subtotal: Long get() = lines.sumOf { it.lineTotal }
}
