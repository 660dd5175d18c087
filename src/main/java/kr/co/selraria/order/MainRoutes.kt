/*
 * Registers every navigation destination other than the hub, and runs the effects that sit beside
 * the NavHost. rememberMainRouteStates turns the view-model flows into State holders once.
 * mainRoutes hands the holders themselves, not their values, to each destination, so a value is
 * read inside the destination that uses it. The store-id sets (closed, direct, store menu) are
 * worked out from the current brands, products, tiles and convenience id each time a destination
 * body runs. reportNavEmpty is shared by the back handler, the product destination and the
 * visible-entry observer, so every recovery to the hub is logged the same way.
 */
package kr.co.selraria.order

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import kr.co.selraria.order.core.network.GuestOrder
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.cart.CutleryRules
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.StoreScope
import kr.co.selraria.order.feature.catalog.Ui23Rules
import kr.co.selraria.order.feature.catalog.closedStoreIds
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.diagnostics.CrashRecorder
import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder
import kr.co.selraria.order.feature.hub.HubBadges
import kr.co.selraria.order.feature.hub.HubNav
import kr.co.selraria.order.feature.hub.ProductRef
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.PaymentPort

// 허브 타일 키와 같은 이름의 목적지 — MainScreen 의 openHubTile 이 타일 키로 찾아 연다.
private const val STORE_ROUTE = Ui23Rules.STORE_TILE_KEY
/**
 * The same key is also used further down to find the K-Food tile's first-level category for the
 * cutlery store set.
 */
private const val KFOOD_ROUTE = "kfood"
private const val KBEAUTY_ROUTE = "kbeauty"
private const val ROOM_SERVICE_ROUTE = "roomservice"
/**
 * This is a tile key only: no composable below registers it, so openHubTile opens it as
 * catalog/{categoryL1Id}, or does nothing if the tile has no category, and hubTileStoreScope
 * narrows that catalog to the convenience store.
 */
private const val CONVENIENCE_TILE = "convenience"

// 화면 사이 이동에서 쓰는 목적지.
private const val PRODUCT_ROUTE = "product/{productId}"
/**
 * These names must match the strings that screens pass to navigate(...); NavController.navigate
 * throws IllegalArgumentException for a route the graph does not contain.
 */
private const val PAY_ROUTE = "pay"
private const val PHONE_ROUTE = "phone"
private const val POLICY_ROUTE = "policy"
private const val CHECKOUT_ROUTE = "checkout"
private const val ORDERS_ROUTE = "orders"
private const val SEARCH_ROUTE = "search"

/**
 * 경로 본문들이 읽는 상태 묶음. 값은 각 목적지 안에서 읽으므로, 바뀌면 그 목적지만 다시 그려진다.
 */
internal class MainRouteStates(
    val lang: State<String>,
    val tiles: State<List<HubTile>>,
    val products: State<List<CatalogProduct>>,
    val brands: State<List<Brand>>,
    val allCategories: State<List<Category>>,
    val categories: State<List<Category>>,
    val subCategories: State<List<Category>>,
    val selectedCategoryId: State<String?>,
    val selectedBrandId: State<String?>,
    val catalogEpoch: State<Int>,
    val storeScope: State<String?>,
    val cart: State<CartState>,
    val validationMessage: State<String?>,
    val orders: State<List<GuestOrder>>,
    val ordersLoading: State<Boolean>,
    val convenienceStoreId: State<String?>,
    val convenienceKnown: State<Boolean>,
    /** K-Beauty 경로용 — 편의점 매장을 모르면 빈 문자열. */
    val convenienceStoreIdOrEmpty: State<String>,
)

/**
 * Each collectAsState subscribes in the caller's composition, so this must run in a composable
 * that stays for the whole graph's life. The returned fields are State objects, and their values
 * are read later.
 */
@Composable
internal fun rememberMainRouteStates(vm: RoomOrderViewModel, adminVm: KioskAdminViewModel): MainRouteStates {
    val convenienceStoreId = adminVm.convenienceStoreId.collectAsState()
    /**
     * Keyed on the State object, so the derivation is rebuilt only if the collected State is
     * replaced. derivedStateOf maps null to "" and "s1" to "s1", and readers are invalidated only
     * when that mapped string changes.
     */
    val convenienceStoreIdOrEmpty = remember(convenienceStoreId) {
        derivedStateOf { convenienceStoreId.value.orEmpty() }
    }
    return MainRouteStates(
        lang = vm.lang.collectAsState(),
        tiles = vm.tiles.collectAsState(),
        products = vm.products.collectAsState(),
        brands = vm.brands.collectAsState(),
        allCategories = vm.allCategories.collectAsState(),
        categories = vm.categories.collectAsState(),
        subCategories = vm.subCategories.collectAsState(),
        selectedCategoryId = vm.selectedCategoryId.collectAsState(),
        selectedBrandId = vm.selectedBrandId.collectAsState(),
        catalogEpoch = vm.catalogEpoch.collectAsState(),
        storeScope = vm.catalogStoreScope.collectAsState(),
        cart = vm.cartStore.state.collectAsState(),
        validationMessage = vm.validationMessage.collectAsState(),
        orders = vm.orders.collectAsState(),
        ordersLoading = vm.ordersLoading.collectAsState(),
        convenienceStoreId = convenienceStoreId,
        convenienceKnown = adminVm.convenienceKnown.collectAsState(),
        convenienceStoreIdOrEmpty = convenienceStoreIdOrEmpty,
    )
}

/** 주문을 받지 않는 매장 — 상품을 "준비 중"으로 보인다. */
private fun MainRouteStates.closedStores(): Set<String> = closedStoreIds(brands.value)

/** 재고를 직접 관리하는 매장(스토어 메뉴 쪽, K-Food 에서 뺀다). */
private fun MainRouteStates.directStoreIds(): Set<String> =
    Ui23Rules.directStoreIds(brands.value, products.value, convenienceStoreId.value)

/** 스토어 메뉴 매장 = 직접 관리 매장 + "store" 타일 카테고리의 매장. */
private fun MainRouteStates.storeMenuIds(): Set<String> =
    Ui23Rules.storeMenuIds(
        brands.value,
        products.value,
        tiles.value.firstOrNull { it.tileKey == STORE_ROUTE }?.categoryL1Id,
        convenienceStoreId.value,
    )

/**
 * 허브 타일이 여는 카탈로그의 매장 범위 — 편의점 타일은 편의점 매장으로 좁히고, 그 밖은 전체.
 */
internal fun hubTileStoreScope(tile: HubTile): String? =
    if (tile.tileKey == CONVENIENCE_TILE) StoreScope.CONVENIENCE else null

/**
 * 내비게이션이 비었다가 허브로 복구된 일을 남긴다(로컬 기록 + 진단 전송, 같은 내용은 잠시 한 번만).
 */
internal fun reportNavEmpty(detail: String) {
    // The local note is always written, even when no diagnostics target exists or the remote send
    // is throttled.
    CrashRecorder.note("nav_recover $detail")
    val d = DiagnosticsHolder.current ?: return
    // The throttle key joins "nav_empty" with the detail, so different details are throttled
    // separately, checked against the current wall-clock time.
    if (!AppErrorReport.shouldSend("nav_empty|$detail", System.currentTimeMillis())) return
    AppErrorReport.send(d, "NAV_EMPTY", "nav_empty", detail)
}

/**
 * 허브 밖의 목적지 전부. 경로 이름은 화면들이 부르는 navigate(...) 와 허브 타일 키를 따른다.
 */
internal fun NavGraphBuilder.mainRoutes(
    nav: NavHostController,
    activity: MainActivity,
    vm: RoomOrderViewModel,
    adminVm: KioskAdminViewModel,
    checkoutVm: CheckoutViewModel,
    paymentPort: PaymentPort,
    s: MainRouteStates,
    t: (String, String) -> String,
) {
    // closedStores() reads brands.value while this body runs. The returned content is then invoked
    // with the composable's AnimatedContentScope receiver and the back-stack entry.
    composable(CATALOG_ROUTE) { entry ->
        CatalogRouteContent(
            adminVm, t, nav, vm, s.closedStores(), checkoutVm, s.products, s.storeScope,
            s.convenienceStoreId, s.tiles, s.lang, s.categories, s.catalogEpoch,
            s.selectedCategoryId, s.subCategories, s.cart,
        )(this, entry)
    }
    // Both id sets are computed from the values current at this moment. The remaining inputs go in
    // as State holders, which the screen reads itself.
    composable(STORE_ROUTE) {
        StoreRouteScreen(
            storeMenuIds = s.storeMenuIds(),
            directStoreIds = s.directStoreIds(),
            activity = activity,
            vm = vm,
            checkoutVm = checkoutVm,
            nav = nav,
            langDelegate = s.lang,
            tilesDelegate = s.tiles,
            brandsDelegate = s.brands,
            selectedBrandIdDelegate = s.selectedBrandId,
            productsDelegate = s.products,
            allCategoriesDelegate = s.allCategories,
            cartDelegate = s.cart,
        )
    }
    // Only directStoreIds is precomputed here; the K-Food menu receives the convenience id and
    // whether it is known as separate states.
    composable(KFOOD_ROUTE) {
        MenuRouteContent(
            adminVm = adminVm,
            nav = nav,
            vm = vm,
            langState = s.lang,
            directStoreIds = s.directStoreIds(),
            checkoutVm = checkoutVm,
            tilesState = s.tiles,
            productsState = s.products,
            convenienceStoreIdState = s.convenienceStoreId,
            convenienceKnownState = s.convenienceKnown,
            brandsState = s.brands,
            selectedBrandIdState = s.selectedBrandId,
            catalogEpochState = s.catalogEpoch,
            allCategoriesState = s.allCategories,
            cartState = s.cart,
        )
    }
    // Receives the non-null convenience id form, "" when the convenience store is unknown.
    composable(KBEAUTY_ROUTE) {
        BeautyRoute(
            vm = vm,
            checkoutVm = checkoutVm,
            nav = nav,
            langDelegate = s.lang,
            productsState = s.products,
            tilesState = s.tiles,
            convenienceStoreIdDelegate = s.convenienceStoreIdOrEmpty,
            brandsState = s.brands,
            selectedBrandIdDelegate = s.selectedBrandId,
            cartDelegate = s.cart,
        )
    }
    // ::reportNavEmpty is passed in so a recovery started from the product screen is logged like
    // the others.
    composable(PRODUCT_ROUTE) { entry ->
        ProductDetailDestination(
            nav, vm, s.closedStores(), t, s.products, ::reportNavEmpty, s.allCategories, s.brands, s.lang,
        )(this, entry)
    }
    composable(PAY_ROUTE) { entry ->
        PayScreenContent(
            checkoutVm, s.brands, s.lang, t, vm, nav, s.products, s.tiles,
            s.convenienceStoreId, s.convenienceKnown, s.cart, s.validationMessage,
        )(this, entry)
    }
    // A new route object is built each time this body runs, and its Content is drawn with the same
    // scope and entry.
    composable(PHONE_ROUTE) { entry ->
        PhoneEntryRoute(adminVm, vm, checkoutVm, nav, t).Content(this, entry)
    }
    composable(POLICY_ROUTE) { entry ->
        PrivacyPolicyRoute(nav, t).Content(this, entry)
    }
    // Unlike the destinations above, the entry is passed straight in as an argument rather than
    // used to invoke returned content.
    composable(CHECKOUT_ROUTE) { entry ->
        OrderTrackRoute(checkoutVm, nav, vm, t, entry)
    }
    composable(ORDERS_ROUTE) { entry ->
        OrdersRoute(adminVm, nav, vm, s.lang, s.orders, s.ordersLoading, entry)
    }
    composable(ROOM_SERVICE_ROUTE) { entry ->
        RoomServiceDestination(paymentPort, vm, nav, t, s.lang)(this, entry)
    }
    // Neither the scope nor the entry is used here; search content is drawn without either.
    composable(SEARCH_ROUTE) {
        SearchContent(s.closedStores(), vm, nav, t, s.products, s.brands, s.allCategories, s.lang).Content()
    }
}

/**
 * 시스템 뒤로가기 — 화면 안의 BackHandler 와 NavHost 의 pop 이 먼저 받고, 남는 경우(허브 하나뿐이거나
 * 스택이 비었을 때)만 여기로 온다. 허브에서는 삼키고(키오스크), 빈 스택은 허브로 복구한다.
 * NavHost 보다 먼저 그려야 가장 낮은 순위가 된다.
 */
@Composable
internal fun MainBackHandler(nav: NavHostController) {
    // The same reporter is handed to onSystemBack, so an empty stack recovered by the back key is
    // recorded as nav_recover.
    BackHandler { HubNav.onSystemBack(nav, ::reportNavEmpty) }
}

/**
 * NavHost 옆에서 도는 내비게이션 효과들: 옵션 선택 요청 → 상품 화면, 문의 창이 열리면 허브로,
 * 빈 스택 자체 치유, 화면 전환 기록, 결제 단계 기록, 커틀러리 대상 매장 주입.
 */
@Composable
internal fun MainNavEffects(
    nav: NavHostController,
    vm: RoomOrderViewModel,
    checkoutVm: CheckoutViewModel,
    s: MainRouteStates,
    inquiryOpen: MutableState<Boolean>,
) {
    // 필수 옵션을 고르지 않고 담으려 한 상품 → 그 상품 화면.
    val optionChoiceNeeded = vm.optionChoiceNeeded.collectAsState()
    // Relaunches only when the requested value changes, including a change back to null. The State
    // is passed in so the effect can read the latest value.
    LaunchedEffect(optionChoiceNeeded.value) { NavigateToOptionChoice(nav, vm, optionChoiceNeeded) }

    // 문의 창이 열려 있는 동안 아래 화면은 허브로 되돌린다.
    LaunchedEffect(inquiryOpen.value) { popToHubIfInquiryOpen(nav, inquiryOpen) }

    // Gets the shared reporter, so a self-healed empty stack is logged like the other recoveries.
    ObserveVisibleEntries(nav, ::reportNavEmpty)

    // 화면 전환 → 이용행태 기록(screen_view).
    DisposableEffect(nav, vm) {
        // destination.route can be null and is passed on unchanged.
        val screenListener = NavController.OnDestinationChangedListener { _, destination, _ ->
            vm.trackScreen(destination.route)
        }
        nav.addOnDestinationChangedListener(screenListener)
        // The value returned here is the effect's DisposableEffectResult, so it runs when nav or
        // vm change or this composable leaves.
        ScreenNavListenerDisposable(nav, screenListener)
    }
    // 화면 전환 → 크래시 기록의 마지막 화면, 허브로 돌아오면 메뉴 화면들을 처음 위치로.
    DisposableEffect(nav, vm) {
        // This is a second, separate listener: it records the last screen for crash notes and
        // calls markHubVisitedFrom whenever the destination becomes the hub.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            CrashRecorder.noteScreen(destination.route)
            if (destination.route == HubNav.HUB) markHubVisitedFrom(vm)
        }
        nav.addOnDestinationChangedListener(listener)
        NavListenerDisposable(nav, listener)
    }

    // Keyed on both view models, so step tracking restarts only if either instance changes.
    LaunchedEffect(checkoutVm, vm) { checkoutVm.trackCheckoutSteps(vm) }

    // 커틀러리 질문 대상 = K-Food 타일 매장 − 직접 관리 매장.
    val products = s.products.value
    // Reading these values here makes MainNavEffects recompose when any of them change. The
    // remember below recomputes only when one of the five keys differs.
    val tiles = s.tiles.value
    val brands = s.brands.value
    val convenienceStoreId = s.convenienceStoreId.value
    val convenienceKnown = s.convenienceKnown.value
    // The K-Food category comes from the first tile with key "kfood" and is null if there is none.
    // Per the rule stated above, K-Food stores {A, B, C} with direct stores {B} would give {A, C}.
    val cutleryFoodIds = remember(products, tiles, brands, convenienceStoreId, convenienceKnown) {
        CutleryRules.foodStoreIds(
            HubBadges.foodStoreIdsOrNull(
                products.map { ProductRef(it.storeId, it.categoryL1Id) },
                tiles.firstOrNull { it.tileKey == KFOOD_ROUTE }?.categoryL1Id,
                convenienceStoreId,
                convenienceKnown,
            ),
            Ui23Rules.directStoreIds(brands, products, convenienceStoreId),
        )
    }
    // Relaunches only when the computed set differs by equality, then pushes it into the checkout
    // view model.
    LaunchedEffect(cutleryFoodIds) { setCutleryFoodStoreIds(checkoutVm, cutleryFoodIds) }
}
