package kr.co.selraria.order.feature.catalog

/**
 * 브랜드 스코프 L2 카테고리 칩.
 *
 * 상품의 `categoryL2Id` 에서 이 브랜드가 실제로 쓰는 L2 만 뽑아 카테고리 목록과 교차시킨다.
 */
object BrandCategories {

    /**
     * 이 브랜드에 실제 상품이 있는 L2 카테고리 (displayOrder 정렬).
     * L2 없는 상품만 있는 브랜드는 빈 리스트.
     */
    fun of(products: List<CatalogProduct>, categories: List<Category>): List<Category> {
        // Products with no L2 are skipped, and repeated ids collapse into one.
        val usedL2 = products.mapNotNull { it.categoryL2Id }.toSet()
        if (usedL2.isEmpty()) return emptyList()
        // Keeps only categories some product uses; equal displayOrder values keep their input
        // order.
        return categories.filter { it.id in usedL2 }.sortedBy { it.displayOrder }
    }

    /** 선택된 L2 로 좁힌다 (`null` = 브랜드 전체). */
    fun filter(products: List<CatalogProduct>, selectedCategoryId: String?): List<CatalogProduct> =
        if (selectedCategoryId == null) products else products.filter { it.categoryL2Id == selectedCategoryId }
}
