package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.catalog.BeautyScreen
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup
import kr.co.selraria.order.feature.catalog.Ui23Rules
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/** Ui23 K-Beauty 메뉴 화면 라우트. 브랜드·상품은 카탈로그 반영, 이동은 hub/pay. */
internal class BeautyRoute(
    private val vm: RoomOrderViewModel,
    private val checkoutVm: CheckoutViewModel,
    private val nav: NavHostController,
    private val langDelegate: State<String>,
    productsState: State<List<CatalogProduct>>,
    tilesState: State<List<HubTile>>,
    private val convenienceStoreIdDelegate: State<String>,
    brandsState: State<List<Brand>>,
    private val selectedBrandIdDelegate: State<String?>,
    private val cartDelegate: State<CartState>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    private val productsDelegate = productsState
    private val tilesDelegate = tilesState
    private val brandsDelegate = brandsState

    /**
     * Reads the state holders on each call, so any change to products, tiles, brands, selection,
     * cart or language recomposes this route. Each opened trace is closed at the end of the call.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                324492093, i, -1,
                "kr.co.selraria.order.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:2636)",
            )
        }
        val products by productsDelegate
        val tiles by tilesDelegate
        val convenienceStoreId by convenienceStoreIdDelegate
        composer.startReplaceGroup(995968060)
        val rebuild = (composer.changed(products) or composer.changed(tiles)) or composer.changed(convenienceStoreId)
        var it = composer.rememberedValue()
        // The allowed store set is rebuilt only when products, tiles or the convenience store id
        // change. Otherwise the remembered set is reused. With no "kbeauty" tile, the category id
        // passed is null.
        if (rebuild || it == Composer.Empty) {
            it = Ui23Rules.menuStoreIds(
                products = products,
                categoryL1Id = tiles.firstOrNull { t -> t.tileKey == "kbeauty" }?.categoryL1Id,
                convenienceStoreId = convenienceStoreId,
            )
            composer.updateRememberedValue(it)
        }
        val beautyBrandIds = it as Set<String>
        composer.endReplaceGroup()
        val brands by brandsDelegate
        val selectedBrandId by selectedBrandIdDelegate
        val cart by cartDelegate
        val lang by langDelegate

        composer.startReplaceGroup(996008658)
        // Each callback is remembered and recreated only when the instance it captures changes, so
        // the screen gets the same callback objects across recompositions.
        val clearCartChanged = composer.changedInstance(vm)
        var clearCartValue = composer.rememberedValue()
        if (clearCartChanged || clearCartValue == Composer.Empty) {
            clearCartValue = object : Function0<Unit> {
                override fun invoke() { vm.cartStore.clear() }
            }
            composer.updateRememberedValue(clearCartValue)
        }
        val clearCart = clearCartValue as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(996011145)
        val selectBrandChanged = composer.changedInstance(vm)
        var selectBrandValue = composer.rememberedValue()
        if (selectBrandChanged || selectBrandValue == Composer.Empty) {
            selectBrandValue = SelectBrandFunction(vm)
            composer.updateRememberedValue(selectBrandValue)
        }
        val selectBrand = selectBrandValue as (String) -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(996013708)
        val addChanged = composer.changedInstance(vm)
        var addValue = composer.rememberedValue()
        if (addChanged || addValue == Composer.Empty) {
            addValue = object : Function3<CatalogProduct, ProductOptionGroup?, ProductOption?, Boolean> {
                override operator fun invoke(p: CatalogProduct, group: ProductOptionGroup?, option: ProductOption?): Boolean {
                    // An option is attached only when both group and option are present. If either
                    // is null, the product is added with no options.
                    val pairs = if (group != null && option != null) listOf(group to option) else emptyList()
                    return vm.addToCart(p, pairs)
                }
            }
            composer.updateRememberedValue(addValue)
        }
        val add = addValue as Function3<CatalogProduct, ProductOptionGroup?, ProductOption?, Boolean>
        composer.endReplaceGroup()

        composer.startReplaceGroup(996029172)
        // The delivery fee preview is requested before moving to "pay".
        val checkoutChanged = composer.changedInstance(checkoutVm) or composer.changedInstance(nav)
        var checkoutValue = composer.rememberedValue()
        if (checkoutChanged || checkoutValue == Composer.Empty) {
            checkoutValue = object : Function0<Unit> {
                override fun invoke() {
                    checkoutVm.previewDeliveryFee()
                    nav.navigate("pay")
                }
            }
            composer.updateRememberedValue(checkoutValue)
        }
        val checkout = checkoutValue as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(996042440)
        val goHubChanged = composer.changedInstance(nav)
        var goHubValue = composer.rememberedValue()
        if (goHubChanged || goHubValue == Composer.Empty) {
            goHubValue = object : Function0<Unit> {
                // Pops back to "hub" and keeps it on the stack. If "hub" is not on the back stack,
                // nothing is popped.
                override fun invoke() { nav.popBackStack("hub", inclusive = false) }
            }
            composer.updateRememberedValue(goHubValue)
        }
        val goHub = goHubValue as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(996045363)
        // The key is the language state holder, not its value. The callback reads the current
        // language each time it is called, so a new language needs no rebuild.
        val translateChanged = composer.changedInstance(vm) or composer.changed(langDelegate)
        var translateValue = composer.rememberedValue()
        if (translateChanged || translateValue == Composer.Empty) {
            translateValue = object : kotlin.jvm.functions.Function2<String, String, String> {
                // A lookup that returns the key itself counts as missing. For example, t("cart",
                // lang) returning "cart" gives the fallback instead.
                override fun invoke(key: String, fallback: String) = (vm.strings.t(key, lang).takeIf { s -> s != key } ?: fallback)
            }
            composer.updateRememberedValue(translateValue)
        }
        val translate = translateValue as kotlin.jvm.functions.Function2<String, String, String>
        composer.endReplaceGroup()

        // Only brands in the allowed set are shown. A selected brand outside that set is replaced
        // by the first allowed brand. Products are filtered to that brand's store id, so no
        // allowed brand means no products. Back clears the cart.
        BeautyScreen(
            brands = brands.filter { b -> beautyBrandIds.contains(b.id) },
            selectedBrandId = selectedBrandId?.takeIf { id -> beautyBrandIds.contains(id) }
                ?: brands.firstOrNull { b -> beautyBrandIds.contains(b.id) }?.id,
            products = products.filter { it.storeId == (selectedBrandId?.takeIf { id -> beautyBrandIds.contains(id) } ?: brands.firstOrNull { b -> beautyBrandIds.contains(b.id) }?.id) },
            cart = cart,
            lang = lang,
            banner = null,
            // 히어로 라벨: 카탈로그 타일 우선, 없으면 기본 라벨.
            titleLabel = tileTitle(tilesDelegate, langDelegate, "kbeauty", "K-Beauty"),
            metaLabel = tileMeta(tilesDelegate, langDelegate, "kbeauty"),
            onBack = clearCart,
            onSelectBrand = selectBrand,
            onAdd = add,
            onCheckout = checkout,
            onGoHub = goHub,
            t = translate,
            composer = composer,
            changed = 1572864,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
