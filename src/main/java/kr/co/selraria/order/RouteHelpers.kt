package kr.co.selraria.order

import androidx.compose.runtime.State
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category

/**
 * 허브 타일([tileKey])의 제목 — 현재 언어 → "ko" → [fallback] 순. 타일이 없거나 제목이 비어 있으면 [fallback].
 * 상태 값을 여기서 읽으므로 호출한 화면은 타일·언어가 바뀔 때 다시 그려진다.
 */
internal fun tileTitle(
    tiles: State<List<HubTile>>,
    lang: State<String>,
    tileKey: String,
    fallback: String,
): String {
    // A missing tile gives an empty map, so the result is the fallback.
    val titles = tiles.value.firstOrNull { it.tileKey == tileKey }?.titleI18n.orEmpty()
    // A blank entry in the current language does not fall through to "ko". For example, {en=" ",
    // ko="Shop"} with lang "en" returns the fallback.
    return (titles[lang.value] ?: titles["ko"])?.takeIf { it.isNotBlank() } ?: fallback
}

/** 허브 타일([tileKey])의 부제(메타 줄) — 현재 언어 → "ko" 순, 없거나 비어 있으면 null. */
internal fun tileMeta(
    tiles: State<List<HubTile>>,
    lang: State<String>,
    tileKey: String,
): String? {
    // The same rule applies: a blank current-language subtitle yields null, not the "ko" one.
    val subtitles = tiles.value.firstOrNull { it.tileKey == tileKey }?.subtitleI18n ?: return null
    return (subtitles[lang.value] ?: subtitles["ko"])?.takeIf { it.isNotBlank() }
}

// 경로 본문에서 쓰는 상태 읽기. 값을 읽는 곳이 곧 재구성 범위가 된다.
internal fun readTiles(state: State<List<HubTile>>): List<HubTile> = state.value
internal fun readProducts(state: State<List<CatalogProduct>>): List<CatalogProduct> = state.value
internal fun readConvenienceStoreId(state: State<String?>): String? = state.value
internal fun readConvenienceKnown(state: State<Boolean>): Boolean = state.value
internal fun readLang(state: State<String>): String = state.value
internal fun readBrands(state: State<List<Brand>>): List<Brand> = state.value
internal fun readSelectedBrandId(state: State<String?>): String? = state.value
internal fun readCatalogEpoch(state: State<Int>): Int = state.value
internal fun readCategories(state: State<List<Category>>): List<Category> = state.value
internal fun readCart(state: State<CartState>): CartState = state.value
