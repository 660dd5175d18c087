package kr.co.selraria.order.feature.catalog

/** 카탈로그 목록 셀: 상품, 카테고리 헤더, 매장 헤더. */
sealed interface CatalogCell {
    /**
     * Equality compares every product field, including stock, so a stock change yields an unequal
     * cell.
     */
    data class Item(val product: CatalogProduct) : CatalogCell
    data class Header(
        val categoryId: String,
        val title: String,
        val first: Boolean,
    ) : CatalogCell

    data class StoreHeader(val store: StoreBrief, val first: Boolean) : CatalogCell
}
