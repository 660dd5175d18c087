/*
 * Builds the K-Beauty menu screen from shared state. It derives the allowed brand ids from
 * products, the "kbeauty" tile's category and the convenience store id, then filters brands and
 * products through that set. It also wires the screen's callbacks to the room order view model,
 * the checkout view model and navigation. Each callback is remembered against its owners, so the
 * screen receives the same lambda across recompositions until those owners change.
 */
package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

/**
 * Ui23 K-Beauty 메뉴 화면 라우트. 브랜드·상품은 카탈로그 반영, 이동은 hub/pay.
 *
 * Reads the state holders on each call, so any change to products, tiles, brands, selection,
 * cart or language recomposes this route.
 */
@Composable
internal fun BeautyRoute(
    vm: RoomOrderViewModel,
    checkoutVm: CheckoutViewModel,
    nav: NavHostController,
    langDelegate: State<String>,
    productsState: State<List<CatalogProduct>>,
    tilesState: State<List<HubTile>>,
    convenienceStoreIdDelegate: State<String>,
    brandsState: State<List<Brand>>,
    selectedBrandIdDelegate: State<String?>,
    cartDelegate: State<CartState>,
) {
        val productsDelegate = productsState
        val tilesDelegate = tilesState
        val brandsDelegate = brandsState
        val products by productsDelegate
        val tiles by tilesDelegate
        val convenienceStoreId by convenienceStoreIdDelegate
        // Recomputed only when products, tiles or the convenience store id change. If no tile has
        // key "kbeauty", categoryL1Id is passed as null.
        val beautyBrandIds = remember(products, tiles, convenienceStoreId) {
            Ui23Rules.menuStoreIds(
                products = products,
                categoryL1Id = tiles.firstOrNull { t -> t.tileKey == "kbeauty" }?.categoryL1Id,
                convenienceStoreId = convenienceStoreId,
            )
        }
        val brands by brandsDelegate
        val selectedBrandId by selectedBrandIdDelegate
        val cart by cartDelegate
        val lang by langDelegate

        // Keyed on vm, so this lambda instance is reused until the view model itself changes.
        val clearCart = remember(vm) { { vm.cartStore.clear() } }

        // Wraps vm.selectBrand in a (String) -> Unit object, remembered per view model.
        val selectBrand: (String) -> Unit = remember(vm) { SelectBrandFunction(vm) }

        val add = remember(vm) {
            { p: CatalogProduct, group: ProductOptionGroup?, option: ProductOption? ->
                val pairs = if (group != null && option != null) listOf(group to option) else emptyList()
                // An option pair is sent only when both group and option are non-null. For
                // example, a group with a null option yields an empty list, so the product is
                // added without options.
                vm.addToCart(p, pairs)
            }
        }

        val checkout = remember(checkoutVm, nav) {
            {
                // The fee preview is requested first, and only then is the "pay" destination
                // pushed.
                checkoutVm.previewDeliveryFee()
                nav.navigate("pay")
            }
        }

        // Pops back to "hub" but keeps hub on the stack. The trailing Unit makes the lambda return
        // Unit instead of popBackStack's Boolean.
        val goHub = remember(nav) { { nav.popBackStack("hub", inclusive = false); Unit } }

        // Reads langDelegate.value at call time, so each call uses the current language. A lookup
        // that returns the key unchanged counts as missing, so t("x", "Close") yields "Close" when
        // the strings table gives back "x".
        val translate = remember(vm, langDelegate) {
            { key: String, fallback: String -> vm.strings.t(key, langDelegate.value).takeIf { s -> s != key } ?: fallback }
        }

        // Only brands in the allowed set are shown. A selected brand outside that set is replaced
        // by the first allowed brand. Products are filtered to that brand's store id, so no
        // allowed brand means no products.
        BeautyScreen(
            brands = brands.filter { b -> beautyBrandIds.contains(b.id) },
            selectedBrandId = selectedBrandId?.takeIf { id -> beautyBrandIds.contains(id) }
                ?: brands.firstOrNull { b -> beautyBrandIds.contains(b.id) }?.id,
            products = products.filter { it.storeId == (selectedBrandId?.takeIf { id -> beautyBrandIds.contains(id) } ?: brands.firstOrNull { b -> beautyBrandIds.contains(b.id) }?.id) },
            cart = cart,
            lang = lang,
            count = null,
            // 히어로 라벨: 카탈로그 타일 우선, 없으면 기본 라벨.
            title = tileTitle(tilesDelegate, langDelegate, "kbeauty", "K-Beauty"),
            subtitle = tileMeta(tilesDelegate, langDelegate, "kbeauty"),
            onClearCart = clearCart,
            onBrandSelect = selectBrand,
            onAddToCart = add,
            onCheckout = checkout,
            onBack = goHub,
            t = translate,
        )
}
