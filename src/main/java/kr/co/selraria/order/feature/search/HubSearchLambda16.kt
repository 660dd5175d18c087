package kr.co.selraria.order.feature.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup

/**
 * Re-renders the search screen with the captured products, brands, categories, closed stores,
 * language, callbacks and modifier. intA, intB and intC are kept as captured.
 */
internal class HubSearchLambda16(
    private val list0: List<CatalogProduct>,
    private val list1: List<Brand>,
    private val list2: List<Category>,
    private val set: Set<String>,
    private val query: String,
    private val function3: Function3<CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int, Unit>,
    private val function1: Function1<CatalogProduct, Unit>,
    private val function2: Function2<String, String, String>,
    private val modifier: Modifier,
    private val function4: Function4<String, String, Int, Collection<String>, Unit>,
    private val function6: Function6<Int, String, String, String, String, Collection<String>, Unit>,
    private val intA: Int,
    private val intB: Int,
    private val intC: Int,
) {
    /**
     * Arguments are passed by name, so the same-typed lists and callbacks cannot be swapped.
     */
    @Composable
    operator fun invoke() = HubSearch(
        products = list0,
        brands = list1,
        categories = list2,
        closedStores = set,
        lang = query,
        onAddToCart = function3,
        onProduct = function1,
        t = function2,
        modifier = modifier,
        onTrackSearch = function4,
        onTrackPick = function6,
    )
}
