package kr.co.selraria.order.feature.catalog

import kotlin.Pair
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartItem

/**
 * 성인 제품이거나 옵션 선택이 필요하면 상세를 열고, 아니면 옵션 없이 수량 1로 바로 담는다.
 */
internal fun quickAddOrOpen(
    product: CatalogProduct,
    adultOnly: Boolean,
    add: (CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Unit,
    open: (CatalogProduct) -> Unit,
) {
    // Adult-only products always open the detail screen, even when they need no option choice.
    if (!adultOnly && !Ui23Rules.needsOptionChoice(product)) {
        add(product, emptyList(), 1)
    } else {
        open(product)
    }
}

/**
 * 선택한 옵션 이름을 `" · "` 로 이은 장바구니 라인 요약. 옵션이 없으면 null.
 */
fun cartOptionSummary(item: CartItem, lang: String): String? =
    item.selectedOptions.takeIf { it.isNotEmpty() }?.joinToString(" · ") { it.name(lang) }

/**
 * UI23 화면에서 쓰는 순수 판정 규칙 모음(옵션 선택·성인 판정·스토어 허브 타일).
 */
object Ui23Rules {

    const val STORE_TILE_AUTO_SUBTITLE = false

    /** 허브 목록에서 스토어 타일을 가리키는 키 */
    const val STORE_TILE_KEY = "store"

    /** 성인 상품/스토어 판정 키워드 — 주류 포함.
     *  이름에 이 단어가 들어 있으면 성인용으로 본다. */
    private val ADULT_KEYWORDS = listOf(
        "주류", "맥주", "소주", "와인", "막걸리", "전통주", "증류주", "약주",
        "청주", "위스키", "사케", "하이볼", "보드카", "데킬라", "리큐르",
        "샴페인", "양주", "칵테일",
        "beer", "soju", "wine", "liquor", "alcohol", "makgeolli", "whisky",
        "whiskey", "sake", "highball", "vodka",
        "성인", "⓳", "19금", "adult",
        "啤酒", "烧酒", "燒酒", "白酒", "葡萄酒", "ビール", "焼酎", "酒類",
        "ワイン", "酒",
    )

    /** 허브 카드 확정 순서. 여기 없는 키는 원래 순서대로 뒤에 둔다. */
    private val HUB_PRIORITY = listOf("convenience", "store", "kfood", "kbeauty", "wellness")

    /** 그룹 제목으로 보여 줄 만하지 않은 일반적인 옵션 그룹 이름들. */
    private val GENERIC_OPTION_TITLES = setOf("옵션", "용량", "option", "options", "capacity", "volume")

    /**
     * 옵션 그룹의 **필수 선택 개수**(0 = 선택 그룹). 필수 그룹은 최소 1개,
     * 그 밖에는 min_select(음수면 0).
     */
    fun requiredCount(group: ProductOptionGroup): Int =
        maxOf(group.minSelect, if (group.isRequired) 1 else 0)

    /**
     * 필수 선택 개수가 있는 그룹이 하나라도 있으면 옵션 선택이 필요하다.
     */
    fun needsOptionChoice(product: CatalogProduct): Boolean =
        product.optionGroups.any { requiredCount(it) > 0 }

    /**
     * 스토어 그룹 제목. 공백이면 null. 성인 그룹이 아니면 일반 옵션 이름("옵션/용량" 등)도
     * 제목으로 쓰지 않는다.
     */
    fun storeGroupTitle(serverName: String, adultOnly: Boolean): String? {
        val s = serverName.trim()
        // Adult groups keep their title even when it is a generic name like "옵션". Only a blank
        // title becomes null.
        if (adultOnly) return s.ifBlank { null }
        // The generic-name check is case-insensitive and ignores surrounding spaces, so " Options
        // " is treated as generic.
        return if (s.isBlank() || s.lowercase() in GENERIC_OPTION_TITLES) null else s
    }

    /** 할인율(%). 정가가 없거나 판매가 이하이거나 0% 면 null. */
    fun discountPercent(sellPrice: Long, originalPrice: Long?): Int? {
        // Integer division truncates. For example, 9,900 against 10,000 gives 1%, while 9,950
        // gives 0, which is returned as null.
        if (originalPrice == null || originalPrice <= 0L || originalPrice <= sellPrice) return null
        val pct = ((originalPrice - sellPrice) * 100 / originalPrice).toInt()
        return pct.takeIf { it > 0 }
    }

    /** 이름 중 하나라도 성인 키워드를 포함하면 true. */
    fun isAdultOnly(names: Collection<String>): Boolean =
        names.any { name -> ADULT_KEYWORDS.any { name.lowercase().contains(it) } }

    /** 상품 이름과 상품이 속한 L1/L2 카테고리 이름(모든 언어). */
    fun namesFor(product: CatalogProduct, categories: List<Category>): List<String> {
        // Null category ids are skipped. A product with no categories contributes only its own
        // names.
        val ids = setOfNotNull(product.categoryL1Id, product.categoryL2Id)
        return product.nameI18n.values.toList() +
            categories.filter { it.id in ids }.flatMap { it.nameI18n.values }
    }

    /**
     * 필수 옵션이 덜 채워졌는지.
     * 그룹당 requiredCount 개 이상 선택돼야 한다.
     */
    fun missingRequiredOptions(
        product: CatalogProduct,
        selected: List<Pair<ProductOptionGroup, ProductOption>>,
    ): Boolean = product.optionGroups.any { g ->
        requiredCount(g) > 0 && selected.count { it.first.groupId == g.groupId } < requiredCount(g)
    }

    /**
     * 기본 선택값 — 필수 그룹마다 앞쪽 옵션을 requiredCount 개씩 미리 고른다.
     * 채울 수 없는 필수 그룹이 있으면 null.
     */
    fun defaultSelections(product: CatalogProduct): List<Pair<ProductOptionGroup, ProductOption>>? =
        product.optionGroups.flatMap { group ->
            val need = requiredCount(group)
            // The `return null` leaves `defaultSelections` itself, not just this group, so one
            // required group that cannot be filled makes the whole result null rather than an
            // empty list.
            when {
                need <= 0 -> emptyList()
                // 필수인데 채울 옵션이 모자라거나 최대 선택 개수보다 많으면 자동선택 불가 ⇒ null
                group.options.size < need || need > maxSelectable(group) -> return null
                else -> group.options.take(need).map { group to it }
            }
        }

    /**
     * 선택 개수가 requiredCount~maxSelectable 범위면 선택 완료.
     */
    fun isSatisfied(group: ProductOptionGroup, chosenCount: Int): Boolean =
        chosenCount >= requiredCount(group) && chosenCount <= maxSelectable(group)

    /**
     * 그룹별 최대 선택 개수. 필수 그룹은 필수 개수가 1 이하면 1, 아니면 필수 개수와
     * max_select 중 큰 값. 선택 그룹은 max_select(최소 1).
     */
    fun maxSelectable(group: ProductOptionGroup): Int =
        if (group.isRequired) requiredCount(group).let { if (it > 1) maxOf(it, group.maxSelect) else 1 }
        else maxOf(group.maxSelect, 1)

    /**
     * A required group is single-select whenever its required count is 1 or less, whatever
     * `maxSelect` says.
     */
    fun isSingleSelect(group: ProductOptionGroup): Boolean = maxSelectable(group) <= 1

    /** 단일선택은 교체, 다중선택은 토글(최대 개수 도달 시 추가 방지) — 불변 집합 반환 */
    fun toggle(group: ProductOptionGroup, chosen: Set<String>, optionId: String): Set<String> =
        when {
            // Deselect is checked first so that a multi-select group at its maximum can still lose
            // an option. A single-select group swaps to the new option instead of rejecting it.
            optionId in chosen -> chosen - optionId
            isSingleSelect(group) -> setOf(optionId)
            // At the maximum, the same set comes back unchanged and the tap is ignored.
            chosen.size >= maxSelectable(group) -> chosen
            else -> chosen + optionId
        }

    /**
     * 장바구니 라인 합계 (본품 + 선택 옵션) × 수량(최소 1).
     */
    fun lineTotal(product: CatalogProduct, selected: List<ProductOption>, quantity: Int): Long =
        (product.sellPrice + selected.sumOf { it.price }) * quantity.coerceAtLeast(1)

    // ── 스토어 허브 집계 ──────────────────────────────────────────────────────────

    /**
     * L1 카테고리에 상품이 있는 스토어 id(편의점 제외). L1 이 비어 있으면 빈 집합.
     */
    fun menuStoreIds(
        products: List<CatalogProduct>,
        categoryL1Id: String?,
        convenienceStoreId: String?,
    ): Set<String> {
        // Without this guard, a null L1 id would match every product whose L1 is also null.
        if (categoryL1Id.isNullOrBlank()) return emptySet()
        return products.filter { it.categoryL1Id == categoryL1Id }
            .map { it.storeId }.toSet() - setOfNotNull(convenienceStoreId)
    }

    /** 타일 카테고리에 편의점 외 스토어의 상품이 있으면 스토어 타일을 보인다. */
    fun storeTileVisible(
        categoryL1Id: String?,
        products: List<CatalogProduct>,
        convenienceStoreId: String?,
    ): Boolean = menuStoreIds(products, categoryL1Id, convenienceStoreId).isNotEmpty()

    /**
     * 스토어 메뉴에 들어갈 스토어 id — 직접 재고를 관리하는 스토어와
     * 타일 카테고리에 상품이 있는 스토어의 합집합.
     */
    fun storeMenuIds(
        brands: List<Brand>,
        products: List<CatalogProduct>,
        tileCategoryL1Id: String?,
        convenienceStoreId: String?,
    ): Set<String> = directStoreIds(brands, products, convenienceStoreId) +
        menuStoreIds(products, tileCategoryL1Id, convenienceStoreId)

    /**
     * 재고를 직접 관리하고 상품이 있는 브랜드 id(편의점 제외).
     */
    fun directStoreIds(
        brands: List<Brand>,
        products: List<CatalogProduct>,
        convenienceStoreId: String?,
    ): Set<String> {
        // Only brands that have at least one product in the list qualify.
        val productStoreIds = products.map { it.storeId }.toSet()
        return brands
            .filter { it.managesStock && it.id in productStoreIds && it.id != convenienceStoreId }
            .map { it.id }
            .toSet()
    }

    /**
     * 스토어 메뉴 상품 = 직접 스토어(directIds)의 상품 ∪ 타일 L1 카테고리의 상품.
     */
    fun storeMenuProducts(
        products: List<CatalogProduct>,
        directIds: Set<String>,
        tileCategoryL1Id: String?,
    ): List<CatalogProduct> = products.filter { product ->
        product.storeId in directIds ||
            (!tileCategoryL1Id.isNullOrBlank() && product.categoryL1Id == tileCategoryL1Id)
    }

    val STORE_TILE_LANGS = listOf("ko", "en", "ja", "zh-CN", "zh-TW")

    /**
     * Every language in `STORE_TILE_LANGS` needs an entry here.
     */
    private val AVG_MINUTES = mapOf(
        "ko" to "평균 %d분",
        "en" to "%d min",
        "ja" to "平均%d分",
        "zh-CN" to "平均%d分钟",
        "zh-TW" to "平均%d分鐘",
    )

    /** 스토어 타일 제목(언어별). */
    val STORE_TILE_TITLE = mapOf(
        "ko" to "누르GO 스토어",
        "en" to "SELRARIA Store",
        "ja" to "SELRARIA ストア",
        "zh" to "SELRARIA 商店",
        "zh-CN" to "SELRARIA 商店",
        "zh-TW" to "SELRARIA 商店",
    )
    val STORE_TILE_SUBTITLE = mapOf(
        "ko" to "잠옷 · 어메니티 · 성인용품 · 평균 20분",
        "en" to "Pajamas · amenities · adult goods · 20 min",
        "ja" to "パジャマ・アメニティ・アダルトグッズ・平均20分",
        "zh-CN" to "睡衣·洗护用品·成人用品·平均20分钟",
        "zh-TW" to "睡衣·盥洗用品·成人用品·平均20分鐘",
    )

    /**
     * 메뉴 상품에서 많이 쓰인 L1 카테고리 이름(성인 상품 제외, 최대 maxCategories 개)과
     * 스토어 준비 시간을 모아 언어별 부제를 만든다. 만들 내용이 없으면 null.
     */
    fun storeTileSubtitle(
        menuProducts: List<CatalogProduct>,
        brands: List<Brand>,
        categories: List<Category>,
        maxCategories: Int = 3,
    ): Map<String, String>? {
        if (menuProducts.isEmpty()) return null
        val brandsById = brands.associateBy { it.id }
        val categoriesById = categories.associateBy { it.id }
        // 상품·카테고리·스토어 이름 중 하나라도 성인용이면 부제 집계에서 뺀다.
        fun adult(p: CatalogProduct): Boolean {
            val names = namesFor(p, categories) +
                (brandsById[p.storeId]?.nameI18n?.values ?: emptyList())
            // Both keyword rules are applied. A match in either one excludes the product.
            return isAdultOnly(names) || AdultGateRules.isAdultGoods(names)
        }
        // Categories are ranked by product count, and equal counts go to the lower `displayOrder`.
        // Products with no L1 or an unknown L1 id are not counted.
        val top = menuProducts.asSequence()
            .filterNot { adult(it) }
            .mapNotNull { it.categoryL1Id?.let(categoriesById::get) }
            .groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<Category, Int>> { it.value }.thenBy { it.key.displayOrder })
            .take(maxCategories)
            .map { it.key }
        // 모든 스토어의 준비 시간이 알려져 있을 때만 가장 긴 값을 쓴다.
        val prep = menuProducts.asSequence().map { it.storeId }.toSet()
            .map { brandsById[it]?.prepMinutes }
        // This uses the longest prep time. With stores at 15 and 25 minutes it shows 25. If any
        // store's time is unknown, or its brand is missing, no time is shown.
        val avg = if (prep.isNotEmpty() && prep.none { it == null }) prep.filterNotNull().maxOrNull() else null
        return STORE_TILE_LANGS.mapNotNull { lang ->
            val parts = top.map { it.name(lang) }.filter { it.isNotBlank() }.toMutableList()
            // `getValue` throws if `AVG_MINUTES` lacks a language listed in `STORE_TILE_LANGS`, so
            // the two must stay in step.
            avg?.let { parts.add(AVG_MINUTES.getValue(lang).format(it)) }
            // A language with no non-blank category name and no time is dropped. If every language
            // drops, the result is null.
            parts.takeIf { it.isNotEmpty() }?.let { lang to it.joinToString(" · ") }
        }.toMap().takeIf { it.isNotEmpty() }
    }

    /**
     * 스토어 타일 이미지 URL — 서버 값이 없거나 비어 있으면 fallback.
     */
    fun storeTileImageUrl(serverImageUrl: String?, fallbackImageUrl: String?): String? =
        serverImageUrl?.takeIf { it.isNotBlank() } ?: fallbackImageUrl

    /**
     * 로컬 drawable 리소스를 가리키는 android.resource URI.
     */
    fun drawableUri(packageName: String, resId: Int): String =
        "android.resource://$packageName/$resId"

    /**
     * 언어 태그로 타이틀을 고른다(ko 폴백). 매칭 순서: 정확 일치(zh-CN/zh-TW) → 기본
     * 언어 접두사(zh→STORE_TILE_TITLE["zh"]) → ko.
     */
    fun storeTileTitle(lang: String): String =
        STORE_TILE_TITLE[lang] ?: STORE_TILE_TITLE[lang.substringBefore('-')] ?: STORE_TILE_TITLE.getValue("ko")

    /**
     * 허브 카드를 확정 순서(HUB_PRIORITY)로 정렬. 우선순위 밖 키는 뒤쪽(원래 순서 유지).
     */
    fun <T> hubOrder(tiles: List<T>, keyOf: (T) -> String): List<T> {
        // Keys outside `HUB_PRIORITY` all rank `Int.MAX_VALUE`. The index tiebreak keeps them in
        // input order after the known keys.
        fun rank(tile: T): Int = HUB_PRIORITY.indexOf(keyOf(tile)).let { if (it >= 0) it else Int.MAX_VALUE }
        return tiles.withIndex()
            .sortedWith(compareBy({ rank(it.value) }, { it.index }))
            .map { it.value }
    }

    /**
     * 스토어 타일이 이미 있으면 비어 있는 이미지·부제만 채운다. 없으면 스토어 메뉴가 있을 때
     * 기본 스토어 타일을 목록 끝에 붙인다.
     */
    fun withStoreTile(
        tiles: List<HubTile>,
        hasStoreMenu: Boolean,
        fallbackImageUrl: String? = null,
        subtitleI18n: Map<String, String>? = null,
    ): List<HubTile> {
        // An existing store tile is only filled where its image or subtitle is blank. Server
        // values are never overwritten, and `hasStoreMenu` is not consulted in that case.
        val has = tiles.any { it.tileKey == Ui23Rules.STORE_TILE_KEY }
        return when {
            has -> tiles.map { tile ->
                if (tile.tileKey == Ui23Rules.STORE_TILE_KEY) tile.copy(
                    imageUrl = if (tile.imageUrl.isNullOrBlank() && !fallbackImageUrl.isNullOrBlank()) fallbackImageUrl else tile.imageUrl,
                    subtitleI18n = if (tile.subtitleI18n.isNullOrEmpty() && !subtitleI18n.isNullOrEmpty()) subtitleI18n else tile.subtitleI18n,
                ) else tile
            }
            !hasStoreMenu -> tiles
            else -> {
                // 비어 있는 부제는 넣지 않는다.
                val sub = subtitleI18n?.takeIf { it.isNotEmpty() }
                // The added tile takes the largest possible `order` and sits at the end of the
                // list.
                tiles + HubTile(
                    id = "app-store-tile",
                    tileKey = Ui23Rules.STORE_TILE_KEY,
                    titleI18n = Ui23Rules.STORE_TILE_TITLE,
                    subtitleI18n = sub,
                    imageUrl = fallbackImageUrl,
                    status = "active",
                    sortOrder = Int.MAX_VALUE,
                )
            }
        }
    }
}
