/*
 * Picks what one lazy-grid cell shows by reading the cell at the given index in items: a store
 * header, a section header or a product card. For product cells, the per-product callbacks are
 * wrapped into no-argument lambdas kept with remember. The lock and cart-quantity lookups are
 * asked again on each recomposition of the card.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.design.component.SectionHeader

/**
 * 카탈로그 그리드의 셀 하나: 매장 헤더, 섹션 헤더 또는 상품 카드를 그린다.
 */
class CatalogProductGridItem(
    private val items: List<CatalogCell>,
    private val t: (String, String) -> String,
    private val imageHeight: Dp,
    private val closedStoreIds: Set<String>,
    private val lang: String,
    private val onProductClick: (CatalogProduct) -> Unit,
    private val onQuickAdd: ((CatalogProduct) -> Unit)?,
    private val imageLocked: (CatalogProduct) -> Boolean,
    private val cartQuantity: (CatalogProduct) -> Int,
    private val onDecrease: ((CatalogProduct) -> Unit)?,
) {

    /**
     * index must be a valid position in items, or the list lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) {
        when (val cell = items[index]) {
            is CatalogCell.StoreHeader -> StoreSectionHeader(cell.store, cell.first, t = t)
            is CatalogCell.Header -> SectionHeader(cell.title, Modifier.padding(top = if (cell.first) 0.dp else 12.dp))
            else -> {
                // Every cell that is neither header kind is treated as an Item, and the cast
                // throws ClassCastException for any other kind.
                val product = (cell as CatalogCell.Item).product
                // Keyed on both the callback and the product, so the card keeps the same lambda
                // across recompositions until either one changes.
                val onClick = remember(onProductClick, product) { { onProductClick(product) } }
                // When onQuickAdd is null, onAdd stays null and that null goes to the card.
                // Otherwise the remembered wrapper is used.
                val onAdd = onQuickAdd?.let { add ->
                    remember(add, product) { { add(product) } }
                }
                // Follows the same rule as onAdd: a null onDecrease gives a null onDec.
                val onDec = onDecrease?.let { dec ->
                    remember(dec, product) { { dec(product) } }
                }
                // storeOpen is false only when the product's storeId is in closedStoreIds. For
                // example, a product of store "A" with closedStoreIds = {"A"} gets storeOpen =
                // false.
                ProductCard(
                    imageHeight = imageHeight,
                    product = product,
                    storeOpen = product.storeId !in closedStoreIds,
                    lang = lang,
                    t = t,
                    onClick = onClick,
                    onQuickAdd = onAdd,
                    imageLocked = imageLocked(product),
                    cartQty = cartQuantity(product),
                    onDecrease = onDec,
                )
            }
        }
    }
}
