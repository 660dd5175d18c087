/*
 * Lets a per-product grid span function be called by index: the index selects the product from
 * items.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ProductItemsSpan(
    private val span: LazyGridItemSpanScope.(CatalogProduct) -> GridItemSpan,
    private val items: List<CatalogProduct>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed through unchanged, and an index outside items throws before span runs.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
