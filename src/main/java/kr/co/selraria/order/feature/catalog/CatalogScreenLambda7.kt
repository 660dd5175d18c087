/*
 * Has the same captured fields as CatalogScreenLambda6 but calls productGridLayout instead. Each
 * call passes the stored grid inputs and handlers, then the received composer and Int, unchanged.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback that hands the captured product grid arguments back to the grid layout.
internal class CatalogScreenLambda7(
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
    override operator fun invoke(composer: Composer?, force: Int?) {
// As in productGridContent's caller, the four product callbacks share one type, so only their
// position decides which action each one triggers.
productGridLayout(products, gridState, favoriteIds, categoryId,
                onProductClick, header, modifier,
                onFavoriteToggle, onAddToCart, onQuantityChange,
                onCartOpen, changed,changed1,changed2,composer,force,)
    }
}
