package kr.co.selraria.order.feature.search

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup

/**
 * Two-argument restart callback for the search content composable. It holds the captured lists,
 * callbacks, modifier and the fixed intA, intB and intC.
 */
internal class HubSearchLambda16(
    private val list0: List<SearchCategory>,
    private val list1: List<SearchCategory>,
    private val list2: List<SearchCategory>,
    private val set: Set<String>,
    private val query: String,
    private val function3: Function3<CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int, Unit>,
    private val function1: Function1<CatalogProduct, Unit>,
    private val function2: Function2<String?, String?, Unit>,
    private val modifier: Modifier,
    private val function4: Function4<Boolean, String?, String?, String?, Unit>,
    private val function6: Function6<String, String, String, Boolean, String?, String?, Unit>,
    private val intA: Int,
    private val intB: Int,
    private val intC: Int,
) : (Any?, Any?) -> Any? {
    /**
     * p1 must be a Composer and p2 an Int. Any other type, or a null p2, throws ClassCastException
     * or NullPointerException before hubSearchContentRestart runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = hubSearchContentRestart(
        list0 = list0,
        list1 = list1,
        list2 = list2,
        set = set,
        query = query,
        function3 = function3,
        function1 = function1,
        function2 = function2,
        modifier = modifier,
        function4 = function4,
        function6 = function6,
        intA = intA,
        intB = intB,
        intC = intC,
        composer = p1 as Composer,
        value = p2 as kotlin.Int,
    )
}
