package kr.co.selraria.order

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.core.design.component.IdleTouchBridge
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.hub.HubNav
import kr.co.selraria.order.feature.hub.HubScreen
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.PaymentPort

/** 카탈로그 목적지 — 허브 타일의 1차 카테고리로 연다. */
internal const val CATALOG_ROUTE = "catalog/{categoryId}"

/**
 * 앱 루트 화면. MainActivity 가 [kr.co.selraria.order.core.design.SelrariaTheme] 안에서 부른다.
 *
 * 층은 아래에서 위로: 내비게이션 그래프(허브가 시작) → 그 위 겹침 화면들.
 * 뷰모델은 모두 액티비티 범위(hiltViewModel)라 [SetupOverlay] 같은 별도 ComposeView 와 같은 인스턴스를 쓴다.
 *
 * @param activity 터치→유휴 연결, 원격 음량·화면 고정 해제, 설정 재확인 신호의 주인.
 * @param paymentPort 결제 단말 — 결제 뷰모델에 넘긴다.
 * @param themeMode 지금 적용 중인 테마 모드.
 * @param now 1분마다 바뀌는 현재 시각(ms).
 * @param onShowOverlay 설정 안내 띠([SetupOverlay])를 액티비티에 얹는다.
 */
@Composable
internal fun MainScreen(
    activity: MainActivity,
    paymentPort: PaymentPort,
    themeMode: ThemeMode,
    now: Long,
    onShowOverlay: () -> Unit,
) {
    val vm: RoomOrderViewModel = hiltViewModel()
    val adminVm: KioskAdminViewModel = hiltViewModel()
    val checkoutVm: CheckoutViewModel = hiltViewModel()

    val langState = vm.lang.collectAsState()
    // The State is kept as well, so NoticeTicker reads the language inside itself and the delegate
    // serves the hub.
    val lang by langState
    val tiles by vm.tiles.collectAsState()
    val languages by vm.languages.collectAsState()
    val products by vm.products.collectAsState()
    val brands by vm.brands.collectAsState()
    // This stays a State so only the ticker reads notices and recomposes on them.
    val noticesState = vm.notices.collectAsState()
    val siteName by adminVm.siteName.collectAsState()
    val siteNameI18n by adminVm.siteNameI18n.collectAsState()
    val deliveryBaseFee by adminVm.deliveryBaseFee.collectAsState()
    val deliveryHasSurcharge by adminVm.deliveryHasSurcharge.collectAsState()
    val convenienceStoreId by adminVm.convenienceStoreId.collectAsState()
    val convenienceKnown by adminVm.convenienceKnown.collectAsState()

    // 번역이 없으면(키가 그대로 돌아오면) 호출한 쪽의 기본 문구.
    val t: (String, String) -> String = remember(vm, lang) {
        { k, f -> vm.strings.t(k, lang).takeIf { it != k } ?: f }
    }

    // 결제 뷰모델이 읽는 단말·언어·픽업 정책.
    SideEffect {
        // SideEffect runs after every successful composition, so these assignments follow a new
        // paymentPort.
        checkoutVm.paymentPort = paymentPort
        // The providers read .value when called, so they give the latest language and policy, not
        // the one seen at composition.
        checkoutVm.langProvider = { vm.lang.value }
        checkoutVm.pickupPolicyProvider = { adminVm.pickupPolicy.value }
    }

    // 화면 어디를 눌러도(액티비티 터치, Compose 밖 터치 브리지) 유휴 타이머를 되돌린다.
    DisposableEffect(activity, vm) {
        val touch: () -> Unit = { vm.idle.touch() }
        activity.idleTouch = touch
        IdleTouchBridge.onTouch = touch
        // On dispose both hooks are cleared: the activity's is set to null and the bridge's to an
        // empty lambda.
        onDispose {
            activity.idleTouch = null
            IdleTouchBridge.onTouch = {}
        }
    }

    // 사이트 이름·배달비·편의점 등 손님 화면용 세션 정보.
    LaunchedEffect(adminVm) { adminVm.loadSession() }

    val nav = rememberNavController()
    val routeStates = rememberMainRouteStates(vm, adminVm)
    // 문의 창이 열려 있는지 — 열려 있는 동안 아래 화면은 허브로 되돌린다([MainNavEffects]).
    val inquiryOpen = remember { mutableStateOf(false) }
    // 허브 앞 관문(등록 → 객실 배정 → 설정 안내). 관문이 서 있는 동안에는 그래프를 그리지 않는다.
    val gates = rememberMainGates(activity, vm, adminVm)

    Box(Modifier.fillMaxSize()) {
        // This is placed before NavHost so that NavHost and screen-level BackHandlers, registered
        // later, take back presses first.
        MainBackHandler(nav)
        MainEffects(activity, vm, adminVm, checkoutVm, paymentPort, themeMode, now)
        // While any gate is up, no destination composes, but the effects and overlays below still
        // run.
        if (gates.current == null) NavHost(
            navController = nav,
            startDestination = HubNav.HUB,
            modifier = Modifier.fillMaxSize(),
        ) {
            composable(HubNav.HUB) {
                HubScreen(
                    tiles = tiles,
                    lang = lang,
                    t = t,
                    onTile = { tile ->
                        vm.trackMenuTap(tile.tileKey)
                        vm.setCatalogStoreScope(hubTileStoreScope(tile))
                        // 주문내역 타일은 목록을 새로 받고 연다(주문 결과 화면의 "주문내역"과 같이).
                        if (tile.tileKey == "orders") vm.loadOrders()
                        nav.openHubTile(tile)
                    },
                    onComingSoon = { tile -> vm.trackComingSoonTap(tile.tileKey) },
                    headerTitle = pickName(siteNameI18n, lang, siteName.orEmpty()),
                    headerSubtitle = hubSubtitle(deliveryBaseFee, deliveryHasSurcharge, t),
                    ticker = { NoticeTicker(noticesState, langState, t)() },
                    languages = languages,
                    onLangSelect = LangSetter(vm),
                    onThemeModeChange = ThemeModeSetter(vm),
                    products = products,
                    brands = brands,
                    convenienceStoreId = convenienceStoreId,
                    convenienceKnown = convenienceKnown,
                )
            }
            mainRoutes(nav, activity, vm, adminVm, checkoutVm, paymentPort, routeStates, t)
        }
        // These come after NavHost in the Box, so the overlays draw above every destination.
        MainNavEffects(nav, vm, checkoutVm, routeStates, inquiryOpen)
        MainOverlays(gates, activity, vm, adminVm, nav, inquiryOpen, lang, t, onShowOverlay)
    }
}

/**
 * 허브 타일 → 목적지. 타일 키와 같은 이름의 목적지가 그래프에 있으면 그리로, 아니면 타일의 1차 카테고리로
 * 카탈로그를 연다. 그래프에 없는 목적지로는 가지 않는다.
 */
private fun NavHostController.openHubTile(tile: HubTile) {
    val route = when {
        // For example, tile key "kfood" opens "kfood"; a key with no node and categoryL1Id "c7"
        // opens "catalog/c7".
        graph.findNode(tile.tileKey) != null -> tile.tileKey
        tile.categoryL1Id != null && graph.findNode(CATALOG_ROUTE) != null -> "catalog/${tile.categoryL1Id}"
        else -> return
    }
    // launchSingleTop keeps a repeated tap on the same tile from stacking a second copy of the top
    // destination.
    navigate(route) { launchSingleTop = true }
}
