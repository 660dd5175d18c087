/*
 * Builds the screen for the "store" route out of shared view-model state. It narrows the brands to
 * store menu brands, picks a selected brand and derives the store products, then passes them to
 * StoreScreen. The callbacks it hands over go to the order view model, the checkout view model and
 * the nav controller. Because every State parameter is read through .value during composition, a
 * change in any of them recomposes this body. The "store" hub tile supplies the category, title,
 * meta and hero image.
 */
package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.StoreScreen
import kr.co.selraria.order.feature.catalog.Ui23Rules
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * `composable("store")` 경로의 본문. 매장 메뉴 브랜드·상품을 골라 [StoreScreen] 을 그린다.
 */
@Composable
internal fun StoreRouteScreen(
    storeMenuIds: Set<String>,
    directStoreIds: Set<String>,
    activity: MainActivity,
    vm: RoomOrderViewModel,
    checkoutVm: CheckoutViewModel,
    nav: NavHostController,
    langDelegate: State<String>,
    tilesDelegate: State<List<HubTile>>,
    brandsDelegate: State<List<Brand>>,
    selectedBrandIdDelegate: State<String?>,
    productsDelegate: State<List<CatalogProduct>>,
    allCategoriesDelegate: State<List<Category>>,
    cartDelegate: State<CartState>,
) {
        // "store" 허브 타일에 지정된 1차 카테고리 (없으면 null)
        val storeCategoryL1Id =
            tilesDelegate.value.firstOrNull { it.tileKey == "store" }?.categoryL1Id
        // Keeps only brands whose id is in storeMenuIds, in brandsDelegate order, so the fallback
        // selection below takes the first such brand.
        val storeBrands =
            brandsDelegate.value.filter { it.id in storeMenuIds }
        // A selection is kept only if it is a store menu brand. For example, selection "b9"
        // outside storeMenuIds with storeBrands [b2, b5] yields "b2". With no store brands and no
        // valid selection the result is null.
        val storeSel =
            selectedBrandIdDelegate.value?.takeIf { it in storeMenuIds } ?: storeBrands.firstOrNull()?.id
        // Keyed on the product list, the direct store ids and the tile category, so filtering
        // reruns only when one of those changes and not on cart or language updates.
        val storeProducts = remember(
            productsDelegate.value,
            directStoreIds,
            storeCategoryL1Id,
        ) {
            // The category id is null when there is no "store" tile or the tile has no category
            // set.
            Ui23Rules.storeMenuProducts(productsDelegate.value, directStoreIds, storeCategoryL1Id)
        }
        // This route always passes count = null. onCheckout asks for a delivery fee preview
        // before navigating to "pay", and onBack pops back to "hub" while keeping it on the stack.
        StoreScreen(
            brands = storeBrands,
            selectedBrandId = storeSel,
            products = storeProducts,
            categories = allCategoriesDelegate.value,
            cart = cartDelegate.value,
            lang = langDelegate.value,
            count = null,
            title = tileTitle(tilesDelegate, langDelegate, "store", Ui23Rules.storeTileTitle(langDelegate.value)),
            meta = tileMeta(tilesDelegate, langDelegate, "store"),
            heroImageUrl = Ui23Rules.storeTileImageUrl(
                tilesDelegate.value.firstOrNull { it.tileKey == "store" }?.imageUrl,
                Ui23Rules.drawableUri(activity.packageName, R.drawable.hub_tile_store),
            ),
            onBrandSelect = SelectBrandFunction(vm),
            onLineQuantityChange = vm::changeCartLineQuantity,
            onClearCart = { vm.cartStore.clear() },
            onAddToCart = vm::addToCart,
            onProductViewed = { p -> vm.trackProductView(p.storeId, p.id) },
            onCheckout = {
                checkoutVm.previewDeliveryFee()
                nav.navigate("pay")
            },
            onBack = { nav.popBackStack("hub", inclusive = false) },
            // 번역이 없으면 (키가 그대로 돌아오면) fallback 사용
            t = { key, fallback -> vm.strings.t(key, langDelegate.value).takeIf { s -> s != key } ?: fallback },
        )
}
