package kr.co.selraria.order.feature.catalog

// Orders stores and menu categories so that those accepting orders come first.
object KFoodOpenFirst {
    /** Brands accepting orders first; the previous order is kept within each group. */
    fun brands(brands: List<Brand>): List<Brand> =
        brands.sortedBy { if (it.acceptingOrders) 0 else 1 }

    /**
     * Sorts the menu categories by the position of the store they belong to in [brands];
     * categories without a known store go last. The sort is stable, so ties keep their order.
     */
    fun menuCategories(
        products: List<CatalogProduct>,
        categories: List<Category>,
        brands: List<Brand>,
    ): List<Category> {
        val rank = brands.withIndex().associate { it.value.id to it.index }
        // If a category's products span several stores, the last product's store wins. Products
        // without categoryL2Id are skipped.
        val storeOfCategory = products.mapNotNull { p -> p.categoryL2Id?.let { it to p.storeId } }.toMap()
        // Example: brands [A, B] put B's categories after A's. Unknown stores get Int.MAX_VALUE.
        return BrandCategories.of(products, categories)
            .sortedBy { c -> storeOfCategory[c.id]?.let { rank[it] } ?: Int.MAX_VALUE }
    }
}
