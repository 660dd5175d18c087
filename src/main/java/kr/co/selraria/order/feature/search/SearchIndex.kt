package kr.co.selraria.order.feature.search

import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category

/**
 * 순수 함수 — 상품 목록을 브랜드/카테고리 이름과 결합해 검색 대상으로 만든다.
 */
object SearchIndex {

    fun build(
        products: List<CatalogProduct>,
        brands: List<Brand>,
        categories: List<Category>,
    ): List<SearchItem> {
        // Duplicate ids keep the last brand or category. Unknown store ids give empty store names,
        // and unknown category ids are dropped rather than failing.
        val brandById = brands.associateBy { it.id }
        val catById = categories.associateBy { it.id }
        return products.map { p ->
            val catNames = listOfNotNull(p.categoryL1Id, p.categoryL2Id)
                .mapNotNull { catById[it]?.nameI18n }
            // 주류 여부는 인덱스 빌드 시 상품 이름과 카테고리 이름으로 1회 판정해 SearchItem에 담는다.
            val names = p.nameI18n
            // Computed once per product here, so searches never repeat it.
            val adultOnly = SearchMatcher.looksAlcoholic(
                names.values,
                catNames.flatMap { it.values },
            )
            SearchItem(
                id = p.id,
                names = names,
                storeNames = brandById[p.storeId]?.nameI18n ?: emptyMap(),
                categoryNames = catNames,
                adultOnly = adultOnly,
            )
        }
    }
}
