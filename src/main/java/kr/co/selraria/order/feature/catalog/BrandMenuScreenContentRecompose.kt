/*
 * Captures the arguments of a BrandMenuScreenContent call. When invoked with a Composer and a
 * changed mask, it passes all of them back unchanged to `BrandMenuScreenContent$lambda$121` and
 * returns that call's result. Because it is a plain (Composer, Int) function, that content can be
 * run again later with the same captured inputs.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.runtime.Composer
import kr.co.selraria.order.feature.cart.CartState

/**
 * The callback fields use wildcard function types, so this class neither checks nor converts their
 * parameter types. The three Int fields are forwarded exactly as stored.
 */
internal class BrandMenuScreenContentRecompose(
    private val index: Int,
    private val categories: List<Category>,
    private val lang: String,
    private val brands: List<Brand>,
    private val products: List<CatalogProduct>,
    private val cartState: CartState,
    private val selectedBrandId: String,
    private val selectedStoreId: Long?,
    private val searchQuery: String,
    private val openProductId: String,
    private val onBack: Function0<*>,
    private val onBrandSelect: Function1<*, *>,
    private val onCategorySelect: Function1<*, *>,
    private val onAddToCart: Function2<*, *, *>,
    private val onOpenCart: Function0<*>,
    private val onCheckout: Function0<*>,
    private val t: Function2<*, *, *>,
    private val productCard: Function3<*, *, *, *>,
    private val onOpen: Function1<*, *>,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Any {
    /**
     * The changed value given at call time is added after the stored flags and does not replace
     * them, and the composer is the one supplied to this call, not a stored one.
     */
    override fun invoke(composer: Composer, changed: Int): Any {
        return `BrandMenuScreenContent$lambda$121`(
            this.index,
            this.categories,
            this.lang,
            this.brands,
            this.products,
            this.cartState,
            this.selectedBrandId,
            this.selectedStoreId,
            this.searchQuery,
            this.openProductId,
            this.onBack,
            this.onBrandSelect,
            this.onCategorySelect,
            this.onAddToCart,
            this.onOpenCart,
            this.onCheckout,
            this.t,
            this.productCard,
            this.onOpen,
            this.changedFlags,
            this.changedFlags1,
            this.defaultFlags,
            composer,
            changed
        )
    }
}
