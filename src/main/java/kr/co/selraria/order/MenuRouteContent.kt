/*
 * Builds the K-Food menu screen from the hub tiles, catalog products, brands, categories and cart.
 * It first works out which stores sell food by matching products against the category of the
 * "kfood" tile. While that set is null, it shows a pending screen and asks the admin view model to
 * resolve the convenience store. Once the set is known, it drops the direct stores, keeps only the
 * brands and products of the stores that remain, and picks a brand. It then passes the cart,
 * navigation and view-tracking callbacks to BrandMenuScreen.
 */
package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.BrandMenuScreen
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.KFoodOpenFirst
import kr.co.selraria.order.feature.catalog.ScopePendingScreen
import kr.co.selraria.order.feature.hub.HubBadges
import kr.co.selraria.order.feature.hub.ProductRef
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * Destination content for the K-Food menu route. Every state is read in this function, so a change to
 * any of them recomposes this screen.
 */
@Composable
internal fun MenuRouteContent(
    adminVm: KioskAdminViewModel,
    nav: NavHostController,
    vm: RoomOrderViewModel,
    langState: State<String>,
    directStoreIds: Set<String>,
    checkoutVm: CheckoutViewModel,
    tilesState: State<List<HubTile>>,
    productsState: State<List<CatalogProduct>>,
    convenienceStoreIdState: State<String?>,
    convenienceKnownState: State<Boolean>,
    brandsState: State<List<Brand>>,
    selectedBrandIdState: State<String?>,
    catalogEpochState: State<Int>,
    allCategoriesState: State<List<Category>>,
    cartState: State<CartState>,
) {
        val tiles = readTiles(tilesState)
        val kfoodTile = tiles.firstOrNull { it.tileKey == "kfood" }
        val kfoodCategoryId = kfoodTile?.categoryL1Id
        val products = readProducts(productsState)
        val allProductRefs = products.map { product ->
            ProductRef(product.storeId, product.categoryL1Id)
        }
        // A null result means the food-store scope is not yet known. The convenience-store id and
        // whether it is known both feed into this decision.
        val foodStoreIds = HubBadges.foodStoreIdsOrNull(
            products = allProductRefs,
            categoryL1Id = kfoodCategoryId,
            convenienceStoreId = readConvenienceStoreId(convenienceStoreIdState),
            convenienceKnown = readConvenienceKnown(convenienceKnownState),
        )
        val kfoodTitle = tileTitle(tilesState, langState, "kfood", "K-Food")
        // A translation that comes back equal to its own key counts as missing. For example, if
        // t("x", lang) returns "x", the caller's fallback text is shown instead.
        fun localizedOrFallback(key: String, fallback: String): String {
            return vm.strings.t(key, readLang(langState)).takeUnless { it == key } ?: fallback
        }
        if (foodStoreIds == null) {
            // Keying on Unit keeps recompositions from restarting the lookup while the scope is
            // pending. When foodStoreIds becomes non-null, this branch leaves composition and the
            // effect is cancelled.
            LaunchedEffect(Unit) {
                runEnsureConvenienceStore(adminVm)
            }
            ScopePendingScreen(
                title = kfoodTitle,
                onBack = { nav.popBackStack("hub", inclusive = false) },
                t = ::localizedOrFallback,
            )
            // Returning here keeps BrandMenuScreen out of composition until the food stores are
            // known.
            return
        }
        // Direct stores are excluded from K-Food. For example, food stores {a, b, c} minus direct
        // stores {b} leaves {a, c}.
        val kfoodStoreIds = foodStoreIds - directStoreIds
        val rawBrands = readBrands(brandsState)
        val foodBrands = rawBrands.filter { brand -> kfoodStoreIds.contains(brand.id) }
        val brands = KFoodOpenFirst.brands(foodBrands)
        val selectedBrandId = readSelectedBrandId(selectedBrandIdState)
        // A stored selection is kept only if it belongs to a K-Food store. Otherwise the first
        // brand in KFoodOpenFirst's order is used, or null when there are no brands.
        val brandId = when {
            selectedBrandId != null && kfoodStoreIds.contains(selectedBrandId) -> selectedBrandId
            else -> brands.firstOrNull()?.id
        }
        val catalogEpoch = readCatalogEpoch(catalogEpochState)
        val allProducts = readProducts(productsState)
        val brandProducts = allProducts.filter { product ->
            kfoodStoreIds.contains(product.storeId)
        }
        val categories = readCategories(allCategoriesState)
        val cart = readCart(cartState)
        val lang = readLang(langState)
        val meta = tileMeta(tilesState, langState, "kfood")
        BrandMenuScreen(
            epoch = catalogEpoch,
            brands = brands,
            selectedBrandId = brandId,
            products = brandProducts,
            categories = categories,
            cart = cart,
            lang = lang,
            cartCount = null,
            title = kfoodTitle,
            subtitle = meta,
            onClearCart = { vm.cartStore.clear() },
            onBrandSelect = SelectBrandFunction(vm),
            onProductClick = { product -> nav.navigate("product/${product.id}") },
            onLineQuantityChange = ChangeCartLineQuantityFunction(vm),
            onCheckout = {
                checkoutVm.previewDeliveryFee()
                nav.navigate("pay")
            },
            onBack = { nav.popBackStack("hub", inclusive = false) },
            t = ::localizedOrFallback,
            onAddToCart = vm::addToCart,
            onProductViewed = { product ->
                vm.trackProductView(product.storeId, product.id)
            },
        )
}
