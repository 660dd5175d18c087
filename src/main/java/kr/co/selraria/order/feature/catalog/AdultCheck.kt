package kr.co.selraria.order.feature.catalog

/**
 * 상품의 연령 제한(주류·성인 인증 대상) 판정 — 표시 처리(숨김/블러)가 아니라
 * 담기 차단 등에 쓰이는 UI-level 판정.
 *
 * 카테고리 소속 외에도 상품명 키워드와 판매처명을 함께 확인한다.
 */
object AdultCheck {
    /**
     * - [NONE]: 연령 제한 없음.
     * - [ALCOHOL]: 주류([Ui23Rules.isAdultOnly] 판정).
     * - [GOODS]: 성인 인증 대상(성인 키워드가 있는 상품 또는 성인전용 상품).
     */
    enum class Kind { NONE, ALCOHOL, GOODS }

    /** 판정에 쓰는 이름 풀: [Ui23Rules.namesFor] 결과 + 판매처 이름(로케일 전부). */
    fun names(
        p: CatalogProduct,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
    ): List<String> =
        Ui23Rules.namesFor(p, categories) +
            brands.firstOrNull { it.id == p.storeId }?.nameI18n?.values.orEmpty()

    /**
     * 상품명(로케일 전부) + 카테고리명 + 판매처명 풀([names])에서 판정한 연령 제한 종류.
     *
     * 매칭 순서:
     *  - 성인 키워드([AdultGateRules.isAdultGoods])가 있으면 [Kind.GOODS].
     *  - 주류([Ui23Rules.isAdultOnly])면 [Kind.ALCOHOL].
     *  - 그 외 성인전용 상품(`adultOnly=true`)은 [Kind.GOODS].
     *
     * [brands]는 선택 인자라, 판매처 목록 없이 호출해도 나머지 이름으로 판정한다.
     */
    fun kind(
        p: CatalogProduct,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
    ): Kind {
        val names = names(p, categories, brands)
        return when {
            // Keywords are checked before alcohol, so an alcohol product whose names also contain
            // an adult keyword is GOODS and can be blocked by blocksAdd.
            AdultGateRules.isAdultGoods(names) -> Kind.GOODS
            Ui23Rules.isAdultOnly(names) -> Kind.ALCOHOL
            p.adultOnly -> Kind.GOODS // 키워드가 없는 성인전용 상품도 인증 대상
            else -> Kind.NONE
        }
    }

    /**
     * 상품 목록 전체에 대한 [kind] 일괄 판정 결과(상품ID → [Kind]).
     *
     * [categories]와 [brands]를 루프 밖에서 한 번만 `id`로 색인해 두어, 상품마다
     * 목록을 다시 탐색하지 않는다. 판정 순서는 [kind]와 같다.
     */
    fun kinds(
        products: List<CatalogProduct>,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
    ): Map<String, Kind> {
        val brandNamesById = HashMap<String, Collection<String>>()
        // The first brand with a given id wins, the same choice firstOrNull makes in names().
        brands.forEach { if (!brandNamesById.containsKey(it.id)) brandNamesById[it.id] = it.nameI18n.values }
        val categoriesById = HashMap<String, MutableList<Category>>()
        // Categories sharing an id are all kept, so each one adds its names.
        categories.forEach { categoriesById.getOrPut(it.id) { mutableListOf() } += it }
        // Sized at twice the product count so the map does not rehash while filling. A repeated
        // product id keeps the later product's result.
        val result = HashMap<String, Kind>(products.size * 2)
        products.forEach { p ->
            // allNames: 상품명 + L1/L2 카테고리명 + 판매처명.
            val allNames = ArrayList<String>(12)
            allNames += p.nameI18n.values
            // Equal L1 and L2 ids collapse to one and null ids are dropped. With no ids, no
            // category names are added.
            val ids = setOfNotNull(p.categoryL1Id, p.categoryL2Id)
            when (ids.size) {
                1 -> categoriesById[ids.first()]?.forEach { allNames += it.nameI18n.values }
                // With two ids the whole list is scanned once, so names follow list order rather
                // than L1 then L2.
                2 -> categories.forEach { if (it.id in ids) allNames += it.nameI18n.values }
                else -> {}
            }
            brandNamesById[p.storeId]?.let { allNames += it }
            result[p.id] = when {
                AdultGateRules.isAdultGoods(allNames) -> Kind.GOODS
                Ui23Rules.isAdultOnly(allNames) -> Kind.ALCOHOL
                p.adultOnly -> Kind.GOODS
                else -> Kind.NONE
            }
        }
        return result
    }

    /** 연령 제한이 있는 상품인지(ALCOHOL + GOODS 모두). */
    fun needsCheck(
        p: CatalogProduct,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
    ): Boolean = kind(p, categories, brands) != Kind.NONE

    /** 성인 인증 대상 상품인지(GOODS만). */
    fun isGoods(
        p: CatalogProduct,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
    ): Boolean = kind(p, categories, brands) == Kind.GOODS

    /**
     * 담기를 막아야 하는지 — GOODS 상품은 게이트가 해금됐을 때만 담을 수 있고,
     * ALCOHOL 등 나머지는 막지 않는다.
     *
     * @param unlocked 성인상품 게이트가 해금됐는지(기본값: [AdultGate.unlocked]).
     */
    fun blocksAdd(
        p: CatalogProduct,
        categories: List<Category>,
        brands: List<Brand> = emptyList(),
        unlocked: Boolean = AdultGate.unlocked,
    ): Boolean = isGoods(p, categories, brands) && !unlocked
}
