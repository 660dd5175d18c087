/*
 * Looks up the product named by the back-stack entry's "productId" argument in the current product
 * list and shows its detail in one of two forms, chosen by the AdultCheck kind. If no product
 * matches, a one-shot effect runs the close-hub action instead. Otherwise a view-tracking effect
 * runs, and each variant marks the product available only when its storeId is not in closedStores.
 * Back, close and checkout always pop the back stack, while adding to the cart pops only in the
 * full-screen variant. Callbacks are remembered against nav, vm and p so their identity stays
 * stable across recompositions.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kr.co.selraria.order.feature.catalog.AdultCheck
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.InPaneProductDetail
import kr.co.selraria.order.feature.catalog.ProductDetailScreen

/** 상품 상세 — 풀 화면 [ProductDetailScreen] 또는 성인인증 대상용 인패널 [InPaneProductDetail]. */
class ProductDetailDestination(
    private val nav: NavHostController,
    private val vm: RoomOrderViewModel,
    private val closedStores: Set<String>,
    private val t: (String, String) -> String,
    private val products: State<List<CatalogProduct>>,
    private val reportNavEmpty: (String) -> Unit,
    // 성인인증 대상 판별에 쓰는 카테고리/브랜드 목록.
    private val allCategories: State<List<Category>>,
    private val brands: State<List<Brand>>,
    private val lang: State<String>,
){
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // A missing arguments bundle or a missing key gives null here.
            val id = entry.arguments?.getString("productId")
            // Reading products.value subscribes to the list State, so the lookup reruns when the
            // list changes; an empty list or an unknown id leaves p null.
            val p = products.value.firstOrNull { it.id == id }
            // Keying the effect on entry.id launches the close action once for this entry rather
            // than on every recomposition.
            if (p == null) {
                // 상품을 찾지 못하면 nav / reportNavEmpty 로 처리한다.
                LaunchedEffect(entry.id) { CloseHubNavAction(nav, entry, reportNavEmpty)() }
            } else {
                // Keyed on p.id, tracking fires when this product first composes and again only if
                // the resolved product id changes.
                LaunchedEffect(p.id) { TrackProductViewAction(vm, p)() }
                // 성인인증 대상이면 풀 화면 대신 인패널 상세로 표시.
                val ageKind = AdultCheck.kind(p, allCategories.value, brands.value)
                // Every kind other than NONE goes in-pane, but only GOODS sets adultBound.
                if (ageKind != AdultCheck.Kind.NONE) {
                    // Checkout and close both just pop back. The two nulls are positional
                    // arguments between backLabel and onAddToCart.
                    InPaneProductDetail(
                        product = p, available = p.storeId !in closedStores,
                        adult = true,
                        lang = lang.value, backLabel = t("kiosk.ui23.backToList", "목록"),
                        null, null,
                        onAddToCart = remember(vm, p) { { sel, q -> vm.addToCart(p, sel, q) } },
                        onCheckout = remember(nav) { { nav.popBackStack(); Unit } },
                        t = t,
                        onClose = remember(nav) { { nav.popBackStack(); Unit } },
                        adultBound = ageKind == AdultCheck.Kind.GOODS,
                    )
                } else {
                    // onAdd pops back only when addToCart returns true, so a rejected add keeps
                    // the user on this screen, whereas the in-pane onAddToCart never navigates.
                    ProductDetailScreen(
                        product = p,
                        available = p.storeId !in closedStores,
                        lang = lang.value,
                        onAdd = remember(vm, p, nav) { { sel, q ->
                if (vm.addToCart(p, sel, q)) nav.popBackStack()
            } },
                        onBack = remember(nav) { { nav.popBackStack(); Unit } },
                        t = t,
                    )
                }
            }
    }
}
