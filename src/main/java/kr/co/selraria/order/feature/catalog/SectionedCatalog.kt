package kr.co.selraria.order.feature.catalog

/**
 * 상품/카테고리 → 카테고리별 섹션(데이터) → LazyColumn 평탄화(UI + 스크롤/사이드바 매핑).
 */
object SectionedCatalog {

    /**
     * 상품 목록 → 카테고리 섹션(데이터) 빌드.
     * - [categories] 순서대로 섹션 생성, 소속 상품 0개인 카테고리는 제외(빈 헤더 안 넣음).
     * - [categoryOf] 기본은 L1 카테고리 ID 그룹핑.
     */
    fun <C> build(
        products: List<CatalogProduct>,
        categories: List<C>,
        idOf: (C) -> String,
        titleOf: (C) -> String,
        categoryOf: (CatalogProduct) -> String? = { it.categoryL1Id },
    ): List<CatalogSection> {
        val grouped = products.groupBy(categoryOf)
        return categories.mapNotNull { cat ->
            val id = idOf(cat)
            val items = grouped[id].orEmpty()
            // Products whose category matches no entry in categories are dropped.
            if (items.isEmpty()) null else CatalogSection(id, titleOf(cat), items)
        }
    }

    /**
     * 섹션 리스트 → LazyColumn 셀 평탄화(UI + 스크롤/사이드바 매핑).
     * - [storeOf]가 주어지면 매장 경계마다 [CatalogCell.StoreHeader]를 헤더 앞에 끼운다.
     *   매장 경계 = [storeOf] 결과의 storeId 가 직전과 달라지는 지점.
     * - 헤더는 첫 섹션이거나 바로 앞에 StoreHeader가 들어갔을 때 atTop 이다.
     */
    fun flatten(
        sections: List<CatalogSection>,
        storeOf: ((CatalogSection) -> StoreBrief?)? = null,
    ): List<CatalogCell> = buildList {
        var currentStore: String? = null
        sections.forEachIndexed { index, section ->
            var storeHeaderAdded = false
            storeOf?.invoke(section)?.let { store ->
                if (store.storeId != currentStore) {
                    // isEmpty() is true only before the first cell, so only a leading StoreHeader
                    // is atTop.
                    add(CatalogCell.StoreHeader(store, first = isEmpty()))
                    currentStore = store.storeId
                    storeHeaderAdded = true
                }
            }
            add(CatalogCell.Header(section.categoryId, section.title, first = index == 0 || storeHeaderAdded))
            addAll(section.products.map { CatalogCell.Item(it) })
        }
    }

    /** 카테고리 ID → LazyColumn 아이템 인덱스(사이드바 선택 → 스크롤 매핑). 없으면 null. */
    fun headerIndexOf(cells: List<CatalogCell>, categoryId: String): Int? =
        cells.indexOfFirst { it is CatalogCell.Header && it.categoryId == categoryId }.takeIf { it >= 0 }

    /** 매장 ID → StoreHeader 셀 인덱스. 없으면 null. */
    fun storeHeaderIndexOf(cells: List<CatalogCell>, storeId: String): Int? =
        cells.indexOfFirst { it is CatalogCell.StoreHeader && it.store.storeId == storeId }.takeIf { it >= 0 }

    /**
     * 현재 LazyColumn 첫 보이는 셀 인덱스 → 사이드바 하이라이트용 카테고리 ID.
     * 그 셀 위(또는 자기 자신)의 가장 가까운 Header의 categoryId. fallback = 첫 헤더.
     * 첫 보이는 셀이 StoreHeader면 다음 StoreHeader 전까지(같은 매장 안) 첫 Header를 먼저 찾는다.
     */
    fun categoryAt(
        cells: List<CatalogCell>,
        firstVisibleIndex: Int,
    ): String? {
        if (cells.isEmpty()) return null
        // Clamps an out-of-range scroll index, e.g. 12 in a 10-cell list becomes 9. The empty
        // check above keeps lastIndex non-negative.
        val start = firstVisibleIndex.coerceIn(0, cells.lastIndex)
        // A StoreHeader sits before its store's first Header, so searching backward from it would
        // return the previous store's last category. Search forward within the same store first.
        if (cells[start] is CatalogCell.StoreHeader) {
            for (i in start + 1..cells.lastIndex) {
                when (val c = cells[i]) {
                    is CatalogCell.Header -> return c.categoryId
                    is CatalogCell.StoreHeader -> break
                    else -> {}
                }
            }
        }
        for (i in start downTo 0) {
            when (val c = cells[i]) {
                is CatalogCell.Header -> return c.categoryId
                else -> {}
            }
        }
        return cells.filterIsInstance<CatalogCell.Header>().firstOrNull()?.categoryId
    }
}
