/*
 * Quantity callback that stores a product's chosen count under its id, clamped to the range 1 to
 * 99.
 */
package kr.co.selraria.order.feature.search

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kr.co.selraria.order.feature.catalog.CatalogProduct

internal class HubSearchQtyChange(
    private val qty: SnapshotStateMap<String, Int>,
    private val product: CatalogProduct,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // An input of 0 stores 1, and an input of 150 stores 99.
        qty[product.id] = value.coerceIn(1, 99)
    }
}
