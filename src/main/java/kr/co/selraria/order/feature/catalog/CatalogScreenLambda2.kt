/*
 * Holds a fixed set of catalog screen arguments (layout inputs, cart state and event callbacks)
 * and acts as a function of a Composer and an Int. Each call passes that set, plus the composer
 * and Int it receives, to catalogScreenContent, so repeated calls repeat the same captured values.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.runtime.Composer
import kr.co.selraria.order.feature.cart.CartState

// Recomposition callback that hands the captured catalog screen arguments back to the screen.
internal class CatalogScreenLambda2(
    private val gridColumns: Int,
    private val products: List<CatalogProduct>,
    private val favoriteIds: Set<String>,
    private val categories: List<Category>,
    private val lang: String,
    private val recentProductIds: List<String>,
    private val cart: CartState,
    private val categoryId: String?,
    private val timestamp: Long?,
    private val query: String,
    private val selectedProductId: String?,
    private val onQueryChange: (String) -> Unit,
    private val onProductClick: (CatalogProduct) -> Unit,
    private val onCategoryTap: (String, Int) -> Unit,
    private val onQuantityChange: (String, Int) -> Unit,
    private val onCartOpen: () -> Unit,
    private val onCheckout: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val onAddToCart: (CatalogProduct, Int) -> Unit,
    private val itemRow: (CatalogProduct, Int, Int) -> Unit,
    private val onCategorySelect: (String) -> Unit,
    private val title: String?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Nothing is computed here; the composer and force value go at the end of the argument list
     * exactly as received, even when null.
     */
    override operator fun invoke(composer: Composer?, force: Int?) {
// The arguments must stay in the order catalogScreenContent declares them: lang and query are both
// String, and categoryId, selectedProductId and title are all String?, so a swap would still
// compile but send the wrong data.
catalogScreenContent(gridColumns, products, favoriteIds, categories,
                lang, recentProductIds,cart, categoryId, timestamp, query, selectedProductId,
                onQueryChange, onProductClick, onCategoryTap, onQuantityChange,
                onCartOpen, onCheckout, onBack, onAddToCart,
                itemRow, onCategorySelect, title,
                changed,changed1,changed2,changed3,
                composer, force)
    }
}
