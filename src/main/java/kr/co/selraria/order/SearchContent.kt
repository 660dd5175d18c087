/*
 * Feeds the hub search screen with the current products, brands, categories and language, read
 * from State holders. User actions go back out through remembered callbacks. Adding to cart and
 * search analytics go to the view model, and picking a product navigates to that product's route.
 * Closed stores and the translation function are passed through unchanged.
 */
package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup
import kr.co.selraria.order.feature.search.HubSearch

/** 검색 화면 합성. */
internal class SearchContent(
    private val closedStores: Set<String>,
    private val vm: RoomOrderViewModel,
    private val nav: NavHostController,
    private val t: (String, String) -> String,
    private val products: State<List<CatalogProduct>>,
    private val brands: State<List<Brand>>,
    private val allCategories: State<List<Category>>,
    private val lang: State<String>,
) {
    @Composable
    fun Content() {
        // Reading each value during composition subscribes this composable to that state. A change
        // to any list or to the language therefore recomposes the search screen.
        val productList = products.value
        val brandList = brands.value
        val categoryList = allCategories.value
        val langText = lang.value
        // The trailing Unit makes the lambda return Unit, whatever addToCart returns.
        val addToCart = remember(vm) {
            { p: CatalogProduct, sel: List<Pair<ProductOptionGroup, ProductOption>>, q: Int ->
                vm.addToCart(p, sel, q)
                Unit
            }
        }
        // A product whose id is 42 navigates to the route product/42.
        val onProduct = remember(nav) {
            { p: CatalogProduct -> nav.navigate("product/${p.id}") }
        }
        val onTrackSearch = remember(vm) {
            { q: String, kind: String, empty: Int, results: Collection<String> ->
                vm.trackSearch(q, kind, empty, results)
            }
        }
        val onTrackPick = remember(vm) {
            { rank: Int,
              kind: String,
              id: String,
              q: String,
              mode: String,
              results: Collection<String>,
              ->
                vm.trackSearchPick(rank, kind, id, q, mode, results)
            }
        }
        HubSearch(
            products = productList,
            brands = brandList,
            categories = categoryList,
            closedStores = closedStores,
            lang = langText,
            onAddToCart = addToCart,
            onProduct = onProduct,
            t = t,
            onTrackSearch = onTrackSearch,
            onTrackPick = onTrackPick,
        )
    }
}
