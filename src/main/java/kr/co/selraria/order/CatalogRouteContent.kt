/*
 * Chooses what the catalog route shows from shared Compose state. On each composition, invoke
 * reads the route's categoryId and resolves the store scope from the product list, the scope id
 * and the convenience store id. If the scope is not ready, it shows a pending screen and starts a
 * one-time store request. Otherwise it picks categories, subcategories and the tile header for
 * that scope. It then wires CatalogScreen's callbacks to the view models and to navigation routes
 * such as "product/{id}", "pay" and "hub".
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.CatalogScreen
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.ScopePendingScreen
import kr.co.selraria.order.feature.catalog.StoreScope
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * 카탈로그 경로 콘텐츠. 매장 스코프([StoreScope])가 준비되지 않았으면 대기 화면을,
 * 준비되었으면 [CatalogScreen] 을 그린다.
 */
internal class CatalogRouteContent(
    private val adminVm: KioskAdminViewModel,
    private val t: (String, String) -> String,
    private val nav: NavHostController,
    private val vm: RoomOrderViewModel,
    private val closedStores: Set<String>,
    private val checkoutVm: CheckoutViewModel,
    private val productsState: State<List<CatalogProduct>>,
    private val storeScopeState: State<String?>,
    private val convenienceStoreIdState: State<String?>,
    private val tilesState: State<List<HubTile>>,
    private val langState: State<String>,
    private val categoriesState: State<List<Category>>,
    private val catalogEpochState: State<Int>,
    private val selectedCategoryIdState: State<String?>,
    private val subCategoriesState: State<List<Category>>,
    private val cartState: State<CartState>,
) {
    /**
     * Reading the State values here ties recomposition to each of them, so a change in products,
     * scope, tiles, language or cart redraws the route.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // This is null when the entry has no arguments, and it is used only to find the matching
        // hub tile for the header.
        val categoryId = entry.arguments?.getString("categoryId")
        val scoped = StoreScope.resolve(productsState.value, storeScopeState.value, convenienceStoreIdState.value)
        // 스코프가 아직 준비되지 않았으면 빈 카탈로그 대신 대기 화면을 보여 준다.
        if (scoped !is StoreScope.Scoped.Ready) {
            // With the Unit key, this runs once while the pending branch stays in composition. It
            // runs again only if the branch leaves composition and comes back.
            LaunchedEffect(Unit) { ensureConvenienceStoreAction(adminVm) }
            ScopePendingScreen(
                title = tileTitle(tilesState, langState, "convenience", t("kiosk.catalog.title", "상품")),
                onBack = { nav.popBackStack("hub", inclusive = false) },
                t = t,
            )
            // The early return keeps the catalog code below from running on a scope that is not
            // Ready, because only Ready exposes products and narrowed.
            return
        }
        val products = scoped.products
        val categories =
            if (!scoped.narrowed) {
                categoriesState.value
            } else {
                // 좁혀진 스코프에서는 상품이 있는 카테고리만 남긴다.
                val allCategories = categoriesState.value
                // Categories are matched to products by their id, so a category with no products
                // left in the scope is dropped.
                StoreScope.categoriesPresentIn(products, allCategories) { it.id }
            }
        val catalogEpoch = catalogEpochState.value
        val selectedCategoryId = selectedCategoryIdState.value
        val subCategories =
            if (scoped.narrowed) emptyList() else subCategoriesState.value
        val cart = cartState.value
        val lang = langState.value
        // The first tile whose categoryL1Id equals the route argument wins, and a missing tile
        // makes the title, subtitle and image fall back below.
        val tile = tilesState.value.firstOrNull { it.categoryL1Id == categoryId }
        // Title fallback order: the current language, then "ko", then the translated default. For
        // example, with lang "en" and only "ko" present, the Korean tile title is used.
        val title = tile?.titleI18n?.get(lang) ?: tile?.titleI18n?.get("ko")
            ?: t("kiosk.catalog.title", "상품")
        // Unlike the title, the subtitle has no default, so it stays null when neither the current
        // language nor "ko" is present.
        val subtitle = tile?.subtitleI18n?.let { it[lang] ?: it["ko"] }
        val imageUrl = tile?.imageUrl
        val trackCategoryTapFn = vm::trackCategoryTap
        CatalogScreen(
            categoriesEpoch = catalogEpoch,
            products = products,
            closedStoreIds = closedStores,
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            subCategories = subCategories,
            cart = cart,
            lang = lang,
            canSteerThisCategory = null,
            categoryTitle = title,
            categorySubtitle = subtitle,
            onCategorySelected = { id -> vm.selectCategory(id) },
            onProductSelected = { product -> nav.navigate("product/${product.id}") },
            onCategoryTap = { id, index -> vm.trackCategoryTap(id, index) },
            trackCategoryTap = trackCategoryTapFn,
            // 결제 화면으로 가기 전에 배달비 미리보기를 요청한다.
            onCheckout = {
                checkoutVm.previewDeliveryFee()
                nav.navigate("pay")
            },
            onClearCart = { vm.cartStore.clear() },
            onLineQuantityChange = changeCartLineQuantityRef(vm),
            onBackToHub = { nav.popBackStack("hub", inclusive = false) },
            t = t,
            onAddToCart = { p, i, amt -> vm.addToCart(p, i, amt) },
            onProductView = { p -> vm.trackProductView(p.storeId, p.id) },
            imageUrl = imageUrl,
        )
    }
}
