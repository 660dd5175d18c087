package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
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
 * Destination content for the K-Food menu route. Every state is read inside invoke, so a change to
 * any of them recomposes this screen.
 */
internal class MenuRouteContent(
    private val adminVm: KioskAdminViewModel,
    private val nav: NavHostController,
    private val vm: RoomOrderViewModel,
    private val langState: State<String>,
    private val directStoreIds: Set<String>,
    private val checkoutVm: CheckoutViewModel,
    private val tilesState: State<List<HubTile>>,
    private val productsState: State<List<CatalogProduct>>,
    private val convenienceStoreIdState: State<String?>,
    private val convenienceKnownState: State<Boolean>,
    private val brandsState: State<List<Brand>>,
    private val selectedBrandIdState: State<String?>,
    private val catalogEpochState: State<Int>,
    private val allCategoriesState: State<List<Category>>,
    private val cartState: State<CartState>,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val tiles = readTiles(tilesState)
        val kfoodTile = tiles.firstOrNull { it.tileKey == "kfood" }
        val kfoodCategoryId = kfoodTile?.categoryL1Id
        val products = readProducts(productsState)
        val allProductRefs = products.map { product ->
            ProductRef(product.storeId, product.categoryL1Id)
        }
        val foodStoreIds = HubBadges.foodStoreIdsOrNull(
            products = allProductRefs,
            kfoodCategoryId = kfoodCategoryId,
            convenienceStoreId = readConvenienceStoreId(convenienceStoreIdState),
            convenienceKnown = readConvenienceKnown(convenienceKnownState),
        )
        val kfoodTitle = tileTitle(tilesState, langState, "kfood", "K-Food")
        fun localizedOrFallback(key: String, fallback: String): String {
            // A lookup that returns the key unchanged counts as a missing translation, so the
            // fallback text is shown instead of the raw key.
            return vm.strings.t(key, readLang(langState)).takeUnless { it == key } ?: fallback
        }
        // A null set means the food stores cannot be worked out yet. The pending screen is shown
        // and the admin data is refreshed once, keyed on Unit, for as long as this branch stays
        // composed.
        if (foodStoreIds == null) {
            LaunchedEffect(Unit) {
                adminVm.refresh()
            }
            ScopePendingScreen(
                title = kfoodTitle,
                onBack = { nav.popBackStack("hub", inclusive = false) },
                localizedOrFallback = ::localizedOrFallback,
            )
            return
        }
        // Stores in directStoreIds never appear here, even when they sell food.
        val kfoodStoreIds = foodStoreIds - directStoreIds
        val rawBrands = readBrands(brandsState)
        val foodBrands = rawBrands.filter { brand -> kfoodStoreIds.contains(brand.id) }
        val brands = KFoodOpenFirst.brands(foodBrands)
        val selectedBrandId = readSelectedBrandId(selectedBrandIdState)
        // A stored selection is kept only if it is still inside the K-Food scope. Otherwise the
        // first ordered brand is used, or null when there are none.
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
        // At checkout the delivery fee preview is requested before moving to the pay route.
        BrandMenuScreen(
            epoch = catalogEpoch,
            brands = brands,
            selectedBrandId = brandId,
            products = brandProducts,
            categories = categories,
            cart = cart,
            lang = lang,
            vendingSlots = null,
            hubTitle = kfoodTitle,
            ringMeta = meta,
            onClearCart = { vm.cartStore.clear() },
            onSelectBrand = vm::selectBrand,
            onProductTap = { product -> nav.navigate("product/${product.id}") },
            onLineDelete = MenuRouteLineDelete(vm),
            onCheckout = {
                checkoutVm.previewDeliveryFee()
                nav.navigate("pay")
            },
            onBack = { nav.popBackStack("hub", inclusive = false) },
            localizedOrFallback = ::localizedOrFallback,
            onQuickAdd = vm::addToCart,
            onProductView = { product ->
                vm.trackProductView(product.storeId, product.id)
            },
        )
    }
}
