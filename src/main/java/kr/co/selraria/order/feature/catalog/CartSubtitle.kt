package kr.co.selraria.order.feature.catalog

import kr.co.selraria.order.feature.cart.CartState

/**
 * 장바구니 버튼 부제:
 *  - 담긴 가게가 1개 → 그 가게 브랜드의 이름
 *  - 2개 이상 → "N개 매장"
 *  - 0개 → null
 */
internal fun cartSubtitle(
    cart: CartState,
    brands: List<Brand>,
    lang: String,
    t: (String, String) -> String,
): String? {
    val storeIds = cart.storeIds
    if (storeIds.isEmpty()) return null
    if (storeIds.size == 1) {
        // If no brand matches the single store id, this returns null, just as for an empty cart.
        return brands.firstOrNull { it.id == storeIds.first() }?.name(lang)
    }
    return t("kiosk.cart.multiStore", "%d개 매장").format(storeIds.size)
}
