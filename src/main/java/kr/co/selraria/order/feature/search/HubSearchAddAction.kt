/*
 * Handles the add button on a search result. For a product outside both adult id sets, it reports
 * the pick and then either opens the detail screen or adds the product to the cart with no
 * options. The quantity comes from the shared qty map, and the product is then flagged in the
 * added map.
 */
package kr.co.selraria.order.feature.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup

internal class HubSearchAddAction(
    private val adultIds: Set<String>,
    private val product: CatalogProduct,
    private val adultGoodsIds: Set<String>,
    private val onPicked: (position: Int, storeId: String, goodsId: String, query: String, inputType: String, vocabulary: Collection<String>) -> Unit,
    private val vocabulary: Set<String>,
    private val onOpenDetail: (CatalogProduct) -> Unit,
    private val onAdd: (product: CatalogProduct, options: List<Pair<ProductOptionGroup, ProductOption>>, quantity: Int) -> Unit,
    private val qty: SnapshotStateMap<String, Int>,
    private val added: SnapshotStateMap<String, Boolean>,
    private val hits: MutableState<List<SearchHit>>,
    private val searchedQuery: MutableState<String>,
    private val viaVoice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A product listed in adultIds or adultGoodsIds makes the whole call do nothing: no pick
        // report, no detail screen and no add.
        if (product.id !in adultIds && product.id !in adultGoodsIds) {
            // indexOfFirst gives -1 when the product is not among the current hits, so the
            // reported position is then 0. Otherwise the position is 1-based, so the third hit is
            // reported as 3.
            val index = hits.value.indexOfFirst { it.itemId == product.id }
            onPicked(
                index + 1,
                product.storeId,
                product.id,
                searchedQuery.value,
                if (viaVoice.value) "voice" else "text",
                vocabulary,
            )

            // When searchAddOpensDetail returns true, the detail screen takes over and neither the
            // cart nor the added map is touched.
            if (searchAddOpensDetail(product)) {
                onOpenDetail(product)
                return
            }

            // A product with no quantity chosen yet is added as 1.
            val quantity = qty[product.id] ?: 1
            onAdd(product, emptyList<Pair<ProductOptionGroup, ProductOption>>(), quantity)
            // Written only after onAdd, so the flag follows a direct add.
            added[product.id] = true
        }
    }
}
