/*
 * Emits one lazy-list row per search hit, looking each hit's product up by id. For each row it
 * derives a display name, a brand-and-price label, an optional image, the current quantity and a
 * single RowState. It then passes these to SearchRow with three remembered callbacks. The shared
 * qty and added maps and the hits, query and voice states are handed through to those callbacks.
 */
package kr.co.selraria.order.feature.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.feature.catalog.AdultGate
import kr.co.selraria.order.feature.catalog.AdultGateLauncher
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup

/** Result rows of the search list; hits without a known product are skipped. */
internal fun LazyListScope.HubSearchItem(
    s: SearchStrings,
    qty: SnapshotStateMap<String, Int>,
    items: List<SearchHit>,
    productById: Map<String, CatalogProduct>,
    brandById: Map<String, Brand>,
    closedStoreIds: Set<String>,
    adultGoodsIds: Set<String>,
    adultIds: Set<String>,
    lang: String,
    tr: Trans,
    added: SnapshotStateMap<String, Boolean>,
    hits: MutableState<List<SearchHit>>,
    searchedQuery: MutableState<String>,
    viaVoice: MutableState<Boolean>,
    onAdd: (CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Unit,
    onPicked: (Int, String, String, String, String, Collection<String>) -> Unit,
    vocabulary: Set<String>,
    onOpenDetail: (CatalogProduct) -> Unit,
    adultGate: AdultGateLauncher,
) {
    // A hit whose itemId is absent from productById returns from this item's lambda, so no row is
    // drawn for it.
    items(items) { hit ->
        val product = productById[hit.itemId] ?: return@items
        val brand = brandById[product.storeId]
        val closed = product.storeId in closedStoreIds
        val soldOut = product.status == "soldout"
        val name = product.name(lang)
        // listOfNotNull drops a null brand name, so the label is then just the formatted price
        // with no separator.
        val brandLabel = listOfNotNull(
            brand?.name(lang),
            PriceFormat.won(product.sellPrice, tr),
        ).joinToString(" · ")
        // Never render the image of an adult-gated product in search.
        val imageUrl = if (AdultGate.hides(product.id in adultGoodsIds)) null
            else product.imageUrl
        // Quantity defaults to 1 when qty has no entry for the product.
        val q = qty[product.id] ?: 1
        // Branch order sets priority: a sold-out product in a closed store shows SoldOut, and an
        // adult product already added shows Adult rather than Added.
        val state = when {
            soldOut -> RowState.SoldOut
            closed -> RowState.Closed
            product.id in adultIds || product.id in adultGoodsIds -> RowState.Adult
            added[product.id] == true -> RowState.Added
            else -> RowState.Addable
        }
        val onQty = remember(product) { HubSearchQtyChange(qty, product) }
        // The qty, added, hits, searchedQuery and viaVoice holders are passed in but are not
        // remember keys.
        val onAddProduct = remember(adultIds, product, adultGoodsIds, onPicked, vocabulary, onOpenDetail, onAdd) {
            HubSearchAddAction(adultIds, product, adultGoodsIds, onPicked, vocabulary, onOpenDetail, onAdd, qty, added, hits, searchedQuery, viaVoice)
        }
        val onPick = remember(onPicked, product, vocabulary, adultGate, adultGoodsIds, onOpenDetail) {
            HubSearchGatedAction(onPicked, product, vocabulary, adultGate, adultGoodsIds, hits, searchedQuery, viaVoice, onOpenDetail)
        }
        SearchRow(name, brandLabel, imageUrl, q, state, s, onQty, onAddProduct, onPick)
    }
}
