package kr.co.selraria.order.feature.catalog

/**
 * 카탈로그 제품을 가게 범위로 좁히는 순수 로직.
 */
object StoreScope {

    /** 편의점 범위를 나타내는 합성 scope 키. */
    const val CONVENIENCE = "\u0000convenience"

    /**
     * [storeId] 가 null 이면 원본 그대로, 아니면 storeId 가 같은 제품만 남긴다.
     */
    fun narrow(products: List<CatalogProduct>, storeId: String?): List<CatalogProduct> =
        if (storeId == null) products
        else products.filter { it.storeId == storeId }

    /** 가게 범위 해석 결과. */
    sealed interface Scoped {
        /** 범위가 결정된 제품 목록. narrowed=가게 범위로 좁혔는지 여부. */
        data class Ready(val products: List<CatalogProduct>, val narrowed: Boolean) : Scoped

        /** 편의점 범위인데 가게가 아직 정해지지 않음. */
        data object Pending : Scoped
    }

    /**
     * scope 없음=무필터, [CONVENIENCE]=편의점 가게로 좁힘(가게가 비어 있으면 [Scoped.Pending]),
     * 그 외=scope 를 가게 id 로 보고 좁힘.
     */
    fun resolve(products: List<CatalogProduct>, scope: String?, convenienceStoreId: String?): Scoped = when {
        // No scope keeps the full list and reports narrowed=false.
        scope == null -> Scoped.Ready(products, narrowed = false)
        // Checked before the fallback branch, so the synthetic key is never used as a store id. A
        // blank convenience store gives Pending rather than an empty list.
        scope == CONVENIENCE ->
            if (convenienceStoreId.isNullOrBlank()) Scoped.Pending
            else Scoped.Ready(narrow(products, convenienceStoreId), narrowed = true)
        else -> Scoped.Ready(narrow(products, scope), narrowed = true)
    }

    /**
     * 제품 목록에 실제로 등장하는 categoryL1Id 를 가진 카테고리만 남긴다.
     */
    fun <T> categoriesPresentIn(
        products: List<CatalogProduct>,
        categories: List<T>,
        idOf: (T) -> String,
    ): List<T> {
        // Products without categoryL1Id add nothing. The categories keep their input order.
        val present = products.mapNotNull { it.categoryL1Id }.toSet()
        return categories.filter { idOf(it) in present }
    }
}
