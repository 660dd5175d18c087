package kr.co.selraria.order.feature.catalog

import kotlin.Pair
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
