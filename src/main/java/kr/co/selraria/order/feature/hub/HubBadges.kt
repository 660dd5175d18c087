package kr.co.selraria.order.feature.hub

/**
 * 허브 타일에 붙일 "실제 주문 가능" 브랜드 수 배지.
 *
 *  - 한식 타일: 한식 카테고리에 **상품이 있고** 주문을 받는 브랜드 개수 (0개면 숫자 미노출).
 *    편의점 여부를 아직 모르면 빈 라벨.
 *  - 편의점 타일: 편의점 카테고리에 주문 가능한 브랜드가 0 이면 빈 라벨.
 */
object HubBadges {

    private const val CONVENIENCE = "convenience"
    private const val KFOOD = "kfood"

    /**
     * [foodCategoryId] 카테고리 상품을 가진 매장(편의점 매장 제외) 중 주문을 받는 브랜드 수.
     */
    fun orderableBrandCount(
        products: List<ProductRef>,
        brands: List<BrandRef>,
        foodCategoryId: String?,
        convenienceStoreId: String? = null,
    ): Int {
        val storeIds = storeIdsIn(products, foodCategoryId, convenienceStoreId)
        // Brands are matched to the store id set by their own id. Several products from one store
        // count that brand once.
        return brands.count { it.id in storeIds && it.acceptingOrders }
    }

    /**
     * 상품 소속 매장 id 집합. [categoryL1Id] 가 null 이면 전체 상품, 아니면 해당 카테고리 상품만 본다.
     */
    fun storeIdsIn(
        products: List<ProductRef>,
        categoryL1Id: String?,
        convenienceStoreId: String?,
    ): Set<String> = products
        .filter { categoryL1Id == null || it.categoryL1Id == categoryL1Id }
        .map { it.storeId }.toSet()
        // 편의점 **매장 id** 제외. 값이 없으면 아무것도 빼지 않는다.
        .minus(setOfNotNull(convenienceStoreId))

    /** 편의점 여부를 아직 모르면 null, 알면 [storeIdsIn] 결과. */
    fun foodStoreIdsOrNull(
        products: List<ProductRef>,
        categoryL1Id: String?,
        convenienceStoreId: String?,
        convenienceKnown: Boolean,
    ): Set<String>? = if (!convenienceKnown) null else storeIdsIn(products, categoryL1Id, convenienceStoreId)

    fun compute(
        tiles: List<HubTileKeyed>,
        products: List<ProductRef>,
        brands: List<BrandRef>,
        brandCountLabel: (Int) -> String,
        convenienceStoreId: String? = null,
        convenienceKnown: Boolean = true,
    ): Map<String, String> {
        val out = mutableMapOf<String, String>()
        val kfood = tiles.firstOrNull { it.tileKey == KFOOD }
        if (kfood != null) {
            if (!convenienceKnown) {
                // 편의점 매장을 아직 모르면 개수를 세지 않고 빈 라벨.
                out[KFOOD] = ""
            } else {
                val n = orderableBrandCount(products, brands, kfood.categoryL1Id, convenienceStoreId)
                // A zero count writes no key for kfood, whereas the convenience tile gets an
                // explicit empty label.
                if (n > 0) out[KFOOD] = brandCountLabel(n)
            }
        }
        // 편의점: 주문 가능한 브랜드가 하나도 없으면 빈 라벨.
        val convenience = tiles.firstOrNull { it.tileKey == CONVENIENCE }
        // No convenienceStoreId is passed here, so the convenience store itself is counted. A null
        // category skips the tile, because a null would count stores across every product.
        if (convenience != null && convenience.categoryL1Id != null &&
            orderableBrandCount(products, brands, convenience.categoryL1Id) == 0
        ) {
            out[CONVENIENCE] = ""
        }
        return out
    }
}
