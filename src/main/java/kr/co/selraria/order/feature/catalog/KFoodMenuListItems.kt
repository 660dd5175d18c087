/*
 * Emits one lazy-grid item per catalog cell, choosing a store banner, a section title or a product
 * row by the cell's variant. For a product row, it looks up the product's store in the
 * closed-store set and the brand map, and the product's id in the cart map. Keys and spans are
 * supplied by the caller.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import kr.co.selraria.order.feature.cart.CartItem

// Grid cells of the menu list: a banner per store, section titles and product rows.
internal fun LazyGridScope.kFoodMenuItems(
    items: List<CatalogCell>,
    key: (CatalogCell) -> Any,
    span: LazyGridItemSpanScope.(CatalogCell) -> GridItemSpan,
    brandById: Map<String, Brand>,
    storeImages: Map<String, String>,
    lang: String,
    t: (String, String) -> String,
    bannerFallbackMeta: (String) -> String?,
    closedStoreIds: Set<String>,
    cartByProduct: Map<String, List<CartItem>>,
    onProductClick: (CatalogProduct) -> Unit,
    onQuickAdd: ((CatalogProduct) -> Unit)?,
    onLineQuantityChange: (String, Int) -> Unit,
    adultOnly: (CatalogProduct) -> Boolean,
    imageLocked: (CatalogProduct) -> Boolean,
) {
    // The caller's key and span lambdas decide each cell's item identity and width; every cell
    // yields exactly one grid item.
    items(items, key = key, span = span) { cell ->
        when (cell) {
            is CatalogCell.StoreHeader -> KFoodStoreBanner(
                cell.store,
                brandById[cell.store.storeId],
                storeImages[cell.store.storeId],
                cell.first,
                lang,
                t,
                bannerFallbackMeta(cell.store.storeId),
            )
            is CatalogCell.Header -> KFoodSectionTitle(cell.title, cell.first)
            is CatalogCell.Item -> {
                val product = cell.product
                // Open means the store is absent from closedStoreIds, so a store id missing from
                // that set counts as open.
                val isOpen = !closedStoreIds.contains(product.storeId)
                // A missing brand, or a managesStock that is not true, gives false.
                val managesStock = brandById[product.storeId]?.managesStock == true
                // A product with no cart entry gets an empty list, so the row never receives null
                // lines.
                val cartLines = cartByProduct[product.id] ?: emptyList()
                // The click lambdas are remembered with the callback and product as keys, so they
                // keep the same identity across recompositions while both stay equal; a null
                // onQuickAdd is passed on as null.
                KFoodMenuRow(
                    product,
                    isOpen,
                    managesStock,
                    cartLines,
                    lang,
                    t,
                    remember(onProductClick, product) { { onProductClick(product) } },
                    onQuickAdd?.let { q -> remember(q, product) { { q(product) } } },
                    onLineQuantityChange,
                    adultOnly(product),
                    imageLocked(product),
                )
            }
        }
    }
}
