package kr.co.selraria.order.core.design.component

/** 카트 packet — lines + itemsTotal + deliveryFee + onCheckout + onClear + subtitle. */
data class ProductShellCart(
    val lines: List<CartLine>,
    val itemsTotal: Long,
    val deliveryFee: Long?,
    val onCheckout: () -> Unit,
    val onClear: (() -> Unit)? = null,
    val subtitle: String? = null,
) {
    /** 합계 = itemsTotal + deliveryFee?: 0. */
    val total: Long get() = itemsTotal + (deliveryFee ?: 0L)

    /** 장바구니 비어 있음 여부. */
    val isEmpty: Boolean get() = lines.isEmpty()

    /** 라인 quantity 합. */
    val count: Int get() = lines.sumOf { it.quantity }
}
