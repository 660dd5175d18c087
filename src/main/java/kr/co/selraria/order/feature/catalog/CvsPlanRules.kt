package kr.co.selraria.order.feature.catalog

import kotlin.Pair

/**
 * CVS 플랜 카탈로그의 레이아웃 수치와 결정 규칙을 순수 함수로 모은 것.
 *
 * - 썸네일 112dp / 좌레일 186dp·15sp·46dp행·18dp아이콘
 * - 그리드 3열·14dp갭·상하16dp·좌우20dp
 * - 소분류 칩은 실제 상품이 있을 때만
 * - 상세(PDP): 270dp 사진, 옵션 높이 42dp
 */
internal object CvsPlanRules {
    const val RAIL_WIDTH_DP = 186
    const val RAIL_ITEM_HEIGHT_DP = 46
    const val RAIL_ICON_DP = 18
    const val RAIL_FONT_SP = 15
    const val GRID_COLUMNS = 3
    const val GRID_GAP_DP = 14
    const val GRID_PAD_H_DP = 20
    const val GRID_PAD_V_DP = 16
    const val CARD_IMAGE_DP = 112
    const val PDP_PHOTO_DP = 270
    const val PDP_OPTION_HEIGHT_DP = 42

    /** 선택 카테고리가 레일에 없거나 미선택이면 상품이 실재하는 첫 레일 카테고리로 폴백한다.
     *  그런 카테고리가 없으면 레일의 첫 항목. */
    fun effectiveCategoryId(
        selectedId: String?,
        railIds: List<String>,
        productCategoryIds: Set<String>,
    ): String? {
        // A selection that is no longer in the rail is discarded and falls through to the
        // fallback.
        if (selectedId != null && selectedId in railIds) return selectedId
        // With an empty rail this returns null, even when selectedId is set.
        return railIds.firstOrNull { it in productCategoryIds } ?: railIds.firstOrNull()
    }

    /** 선택 카테고리(+선택 소분류)로 좁힌 노출 목록 — 입력 순서 보존. */
    fun visibleProducts(
        products: List<CatalogProduct>,
        categoryId: String?,
        chipId: String?,
    ): List<CatalogProduct> = products.filter { product ->
        (categoryId == null || product.categoryL1Id == categoryId) &&
            (chipId == null || product.categoryL2Id == chipId)
    }

    /** 칩은 "실제 상품이 있는 소분류"만 — 빈 칩(선택해도 0개)이 생기지 않도록. 입력 순서 보존. */
    fun <C> chipsPresent(
        subCategories: List<C>,
        idOf: (C) -> String?,
        products: List<CatalogProduct>,
        categoryId: String?,
    ): List<C> {
        val present = products
            .filter { categoryId == null || it.categoryL1Id == categoryId }
            .mapNotNull { it.categoryL2Id }
            .toHashSet()
        // Items whose idOf returns null never match, because present holds only non-null ids.
        return subCategories.filter { idOf(it) in present }
    }

    /** 카드 보조줄 = 첫 줄 설명 + 재고 배지(" · "로 연결). 보조 정보가 전혀 없으면 null. */
    fun cardSubLine(description: String?, stockBadge: String?): String? {
        // Only the first line counts, so a description starting with a blank line yields no
        // description part, e.g. "\nHot" gives null.
        val desc = description?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        val stock = stockBadge?.trim()?.takeIf { it.isNotEmpty() }
        // Both parts empty gives "", mapped to null; e.g. "Iced" and "2 left" give "Iced · 2
        // left".
        return listOfNotNull(desc, stock).joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    /** 상품별 담은 수량 합산 — lines(productId, quantity). */
    fun quantitiesByProduct(lines: List<Pair<String, Int>>): Map<String, Int> {
        val totals = HashMap<String, Int>()
        for ((productId, qty) in lines) {
            // Repeated product ids add up, e.g. ("a",2),("a",3) gives a=5.
            totals[productId] = (totals[productId] ?: 0) + qty
        }
        return totals
    }

    /** 감소시킬 라인 — lines(productId, lineId) 중 해당 상품의 마지막 라인 id. 없으면 null. */
    fun lineToDecrease(productId: String, lines: List<Pair<String, String>>): String? =
        lines.lastOrNull { it.first == productId }?.second

    /** 언어별 객실 문 앞 비대면 수령 안내문. 알 수 없는 언어는 한국어. */
    fun doorNote(lang: String): String = when (lang) {
        "en" -> "Contactless drop-off at your door"
        "ja" -> "客室ドア前に置き配"
        "zh", "zh-CN" -> "客房门口无接触取货"
        "zh-TW" -> "客房門口無接觸取貨"
        else -> "객실 문 앞 비대면 수령"
    }
}
