package kr.co.selraria.order.feature.cart

data class CartItem(
    val productId: String,
    val storeId: String,
    val nameI18n: Map<String, String>,
    /** 기본 단가(옵션 제외). */
    val unitPrice: Long,
    val quantity: Int,
    val selectedOptions: List<SelectedOption> = emptyList(),
    /** 과세 구분(기본 "taxable"). */
    val taxType: String = "taxable",
    /** 썸네일 이미지(없으면 null). */
    val imageUrl: String? = null,
    /** 재고가 있을 때만 값이 있음(없으면 무제한). */
    val maxQuantity: Int? = null,
) {
    /** productId + 선택옵션 조합으로 만든 줄 식별자. */
    val lineKey: String get() = productId + selectedOptions.joinToString("|") { it.optionId }
    val displayUnitPrice: Long get() = unitPrice + selectedOptions.sumOf { it.price }
    /**
     * Option prices are already in the unit price, so base 5000 plus a 500 option at quantity 2
     * gives 11000.
     */
    val lineTotal: Long get() = displayUnitPrice * quantity
    /**
     * Falls back to Korean, then to the product id, so a name is never missing.
     */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: productId
}
