/*
 * Keeps fixed references to the product grid's inputs and handlers. When called with a Composer
 * and an Int, it passes them, followed by those two values, to productGridContent, so each call
 * repeats the same captured arguments.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback that hands the captured product grid arguments back to the grid.
internal class CatalogScreenLambda6(
    private val products: List<CatalogProduct>,
    private val gridState: LazyGridState?,
    private val favoriteIds: Set<String>,
    private val categoryId: String?,
    private val onProductClick: (CatalogProduct) -> Unit,
    private val header: @Composable (() -> Unit)?,
    private val modifier: Modifier,
    private val onFavoriteToggle: (CatalogProduct) -> Unit,
    private val onAddToCart: (CatalogProduct) -> Unit,
    private val onQuantityChange: (CatalogProduct) -> Unit,
    private val onCartOpen: (CatalogProduct) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * The composer and force pass through unchanged, including null.
     */
    override operator fun invoke(composer: Composer?, force: Int?) {
// Order matters here: onFavoriteToggle, onAddToCart, onQuantityChange and onCartOpen share one
// function type, so misplacing one would compile and link a product to the wrong action.
productGridContent(products, gridState, favoriteIds, categoryId,
                onProductClick, header, modifier,
                onFavoriteToggle, onAddToCart, onQuantityChange,
                onCartOpen, changed,changed1,changed2,composer,force,)
    }
}
