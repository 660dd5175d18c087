/*
 * Renders one product cell of a lazy grid by index. The product's status and stock, and whether
 * its store is in closedStoreIds, go into StockPresentation. That result decides whether the card
 * is enabled and, together with managedStoreIds, which stock badge is shown. The badge and the
 * add-to-cart flag go into the card's content lambda, and opening the product goes through a
 * remembered ProductClick.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kr.co.selraria.order.core.design.StockPresentation

/**
 * One instance holds the full product list and store sets, and the grid supplies an index on each
 * call.
 */
internal class BeautyProductGridItem(
    private val items: List<CatalogProduct>,
    private val closedStoreIds: Set<String>,
    private val managedStoreIds: Set<String>,
    private val lang: String,
    private val t: Translator,
    private val onOpen: (CatalogProduct) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val item = items[index]
        // A product whose storeId is in closedStoreIds is presented as coming from a store not
        // accepting orders.
        val isClosed = closedStoreIds.contains(item.storeId)
        val item23Presentation = StockPresentation.of(
            status = item.status,
            currentStock = item.currentStock,
            storeAcceptingOrders = !isClosed,
        )
        // The same flag enables the card and is passed to its content.
        val canAddToCart = StockPresentation.canAddToCart(item23Presentation)
        val badgeInfo = StockPresentation.managedBadge(
            display = item23Presentation,
            currentStock = item.currentStock,
            managesStock = managedStoreIds.contains(item.storeId),
            lang = lang,
            t = t,
        )
        // Remembered per [onOpen] and product, so recompositions reuse the same action for an unchanged product.
        val handleOpen = remember(onOpen, item) { ProductClick(onOpen, item) }
        Ui23ProductCard(
            product = item,
            lang = lang,
            enabled = canAddToCart,
            onOpen = handleOpen,
            t = t,
        ) {
            ProductCardContent(
                badgeInfo = badgeInfo,
                canAddToCart = canAddToCart,
            )
        }
    }

}
