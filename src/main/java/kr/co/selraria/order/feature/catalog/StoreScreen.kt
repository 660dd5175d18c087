/*
 * Shows one store's menu with a brand rail on the left and a content pane that holds either an
 * empty state, an in-pane product detail, or the menu list. It uses the brands list and the
 * selected id to pick a brand, then takes that brand's products and builds menu cells from them.
 * Cart lines are mapped into the shell's cart panel. Product opens and quick adds go through the
 * adult gate launcher together with the product's GOODS flag. `storeMenuCells` builds the cell
 * list, and `storeBrandLine` picks each rail entry's status line.
 */
package kr.co.selraria.order.feature.catalog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.CartLine
import kr.co.selraria.order.core.design.component.EmptyState
import kr.co.selraria.order.core.design.component.ProductShell
import kr.co.selraria.order.core.design.component.ProductShellCart
import kr.co.selraria.order.core.design.component.ProductShellHeader
import kr.co.selraria.order.feature.cart.CartState

/**
 * 매장 화면: 왼쪽 브랜드 레일과 선택된 매장의 메뉴 그리드를 보여 준다.
 * 상품을 열면 그리드 자리에 상품 상세가 뜬다.
 */
@Composable
fun StoreScreen(
    brands: List<Brand>,
    selectedBrandId: String?,
    products: List<CatalogProduct>,
    categories: List<Category>,
    cart: CartState,
    lang: String,
    count: Long?,
    title: String,
    meta: String?,
    onClearCart: () -> Unit,
    onBrandSelect: (String) -> Unit,
    onLineQuantityChange: (lineKey: String, quantity: Int) -> Unit,
    onAddToCart: (CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Boolean,
    onProductViewed: (CatalogProduct) -> Unit,
    onCheckout: () -> Unit,
    onBack: () -> Unit,
    /** 문구 조회 (키, 기본 문구); 기본값은 기본 문구를 그대로 돌려준다. */
    t: KioskLabels = { _, f -> f },
    note: String? = null,
    /** 헤더 매장 칩 썸네일. */
    heroImageUrl: String? = null,
) {
    // A null or unknown `selectedBrandId` falls back to the first brand. Only an empty `brands`
    // list leaves `brand` null, which then shows the no-brand empty state.
    val brand = brands.firstOrNull { it.id == selectedBrandId } ?: brands.firstOrNull()
    // The closed store ids are computed once per brands list. They mark the detail as unavailable
    // and are passed on to the menu list.
    val closed = remember(brands) { closedStoreIds(brands) }
    // This is recomputed only when the product list or the selected brand id changes. The detail
    // lookup below searches only this subset.
    val brandProducts = remember(products, brand?.id) {
        products.filter { it.storeId == brand?.id }
    }
    // `storeMenuCells` filters by store id again, so passing the already filtered list gives the
    // same cells.
    val cells = remember(brand, brandProducts, lang) {
        storeMenuCells(brand, brandProducts, lang)
    }
    // This is computed from all products, not only the selected brand's, so every rail entry can
    // get an image.
    val storeImages = remember(products) { storeImagesOf(products) }
    val brandsById = remember(brands) { brands.associateBy { it.id } }
    // Cart lines are grouped by product id, so a product added with different options maps to all
    // of its lines.
    val cartQuantityByProductId = remember(cart.items) {
        cart.items.groupBy { it.productId }
    }
    // 브랜드가 바뀌면 그리드 스크롤 상태를 새로 만든다.
    val menuGrid = remember(brand?.id) { LazyGridState() }
    // 열린 상품 상세; 브랜드가 바뀌면 닫힌다.
    var openProductId by remember(brand?.id) { mutableStateOf<String?>(null) }
    // This is the only path that opens a detail. It records the id and reports the view, and both
    // the menu click and the quick-add fallback use it.
    val openProduct: (CatalogProduct) -> Unit = {
        openProductId = it.id
        onProductViewed(it)
    }
    // The open id is resolved only among the current brand's products, so an id from elsewhere
    // shows the grid instead of a detail.
    val openedProduct = brandProducts.firstOrNull { it.id == openProductId }
    // System back closes the detail only while one is shown. When no detail is open this handler
    // is disabled and does not consume the back press.
    BackHandler(enabled = openedProduct != null) { openProductId = null }
    // This is a precomputed kind per product id. A product missing from the map is classified on
    // demand by `AdultCheck.kind`.
    val adultKinds = remember(products, categories, brands) {
        AdultCheck.kinds(products, categories, brands)
    }
    val adultKind: (CatalogProduct) -> AdultCheck.Kind? = { product ->
        adultKinds[product.id] ?: AdultCheck.kind(product, categories, brands)
    }
    // GOODS로 판정된 상품만 열기/담기 전에 성인 게이트를 거친다.
    val adult: (CatalogProduct) -> Boolean = { adultKind(it) != AdultCheck.Kind.NONE }
    // `adult` is true for any kind other than NONE and drives the adult flags and labels.
    // `adultGoods` is true only for GOODS and feeds the gate launcher and the lock check.
    val adultGoods: (CatalogProduct) -> Boolean = { adultKind(it) == AdultCheck.Kind.GOODS }
    val adultLauncher = rememberAdultGateLauncher(lang)
    // `count` serves as the delivery fee here and again in the cart panel.
    val shellHeader = ProductShellHeader(
        title = title,
        meta = meta,
        deliveryFee = count,
        onBack = onBack,
        icon = NuruIcons.Store,
        thumbnailUrl = heroImageUrl,
        accent = note,
    )
    val railWidth = 240.dp
    // Each line total is unit price times quantity, for example 4500 × 2 = 9000. The panel total
    // comes from `cart.totalAmount`, not from summing these lines.
    val shellCart = ProductShellCart(
        // 장바구니 항목을 셸의 CartLine으로 옮긴다.
        lines = cart.items.map { line ->
            CartLine(
                key = line.lineKey,
                name = line.name(lang),
                quantity = line.quantity,
                lineTotal = line.displayUnitPrice * line.quantity,
                imageUrl = line.imageUrl,
                onQuantityChange = { quantity ->
                    onLineQuantityChange(line.lineKey, quantity)
                },
                maxQuantity = line.maxQuantity,
                optionSummary = cartOptionSummary(line, lang),
            )
        },
        itemsTotal = cart.totalAmount,
        deliveryFee = count,
        onCheckout = onCheckout,
        onClear = onClearCart,
        subtitle = cartSubtitle(cart, brands, lang, t),
    )
    // The shell lays out the header, the rail slot, the content slot and the cart panel, with the
    // rail at `railWidth`.
    ProductShell(
        header = shellHeader,
        rail = {
            Text(
                t("kiosk.food.brands", "브랜드"),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.1.em,
                color = NuruTheme.colors.textDisabled,
                modifier = Modifier.padding(start = 11.dp, end = 11.dp, top = 6.dp, bottom = 8.dp),
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rail items are keyed by brand id. A tap takes both the next open detail and the
                // next selection from `RailTapRule`, and computes the detail before the brand
                // selection is reported.
                items(brands, key = { it.id }) { item ->
                    BrandRailItem(
                        brand = item,
                        lang = lang,
                        selected = item.id == brand?.id,
                        imageUrl = storeImages[item.id],
                        onClick = {
                            // 열린 상세와 선택 브랜드의 다음 값은 RailTapRule이 정한다.
                            openProductId = RailTapRule
                                .detailAfterTap(openProductId, item.id)
                            onBrandSelect(
                                RailTapRule.selectionAfterTap(brand?.id, item.id),
                            )
                        },
                        t = t,
                        statusText = storeBrandLine(item, products, t),
                    )
                }
            }
        },
        content = {
            when {
                // This branch comes first because the detail and grid branches below dereference
                // `brand`.
                brand == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { EmptyState(t("kiosk.food.noBrand", "이용할 수 있는 브랜드가 없습니다")) }

                // 상품 상세는 그리드 자리에 뜬다.
                openedProduct != null -> {
                    // The product is captured in a local val so the lambdas below keep this
                    // product.
                    val pdpProduct = openedProduct
                    // The product is available unless its store is closed. Adding to the cart
                    // requires its own brand to have `managesStock` == true, and a missing brand
                    // counts as false. The back label fills "%s" with the brand name. When
                    // `storeGroupTitle` returns null, the group label falls back to the size
                    // label. Refresh simply closes the detail.
                    InPaneProductDetail(
                        product = pdpProduct,
                        available = pdpProduct.storeId !in closed,
                        adult = adult(pdpProduct),
                        lang = lang,
                        backLabel = String.format(
                            t("kiosk.store.backToBrand", "%s 상품 목록"),
                            brand.name(lang),
                        ),
                        backSubtitle = listOf(title, brand.name(lang)).joinToString(" · "),
                        meta = meta?.let { "$title · $it" },
                        onAddToCart = { options, quantity ->
                            onAddToCart(pdpProduct, options, quantity)
                        },
                        onClose = { openProductId = null },
                        t = t,
                        groupLabel = { group ->
                            Ui23Rules.storeGroupTitle(group.name(lang), adult(pdpProduct))
                                ?: t("kiosk.store.size", "사이즈")
                        },
                        adultBound = adultGoods(pdpProduct),
                        canAddToCart = brands.firstOrNull { it.id == pdpProduct.storeId }?.managesStock == true,
                        isLive = true,
                        onRefresh = { openProductId = null },
                    )
                }

                // `brand` is non-null at this point, so empty cells mean the brand has no
                // products.
                cells.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { EmptyState(t("kiosk.catalog.empty", "판매 중인 상품이 없습니다")) }

                else -> KFoodMenuList(
                    cells = cells,
                    gridState = menuGrid,
                    closedStoreIds = closed,
                    brandById = brandsById,
                    storeImages = storeImages,
                    cartByProduct = cartQuantityByProductId,
                    lang = lang,
                    onProductClick = { product ->
                        adultLauncher.run(adultGoods(product)) { openProduct(product) }
                    },
                    onLineQuantityChange = onLineQuantityChange,
                    t = t,
                    onQuickAdd = { product ->
                        adultLauncher.run(adultGoods(product)) {
                            // The adult flag and `openProduct` are handed over so the function can
                            // either add directly or open the detail.
                            quickAddOrOpen(
                                product,
                                adult(product),
                                { p, options, qty -> onAddToCart(p, options, qty) },
                                openProduct,
                            )
                        }
                    },
                    isAdult = { adult(it) },
                    isProductLocked = { AdultGate.hides(adultGoods(it)) },
                    metaLine = { id -> brandsById[id]?.let { brandMetaLine(it, products, t) } },
                )
            }
        },
        cart = shellCart,
        t = t,
        railWidth = railWidth,
    )
}

/**
 * Returns no cells when there is no brand or the brand has no products. Otherwise it returns one
 * header marked `first`, followed by one Item per product in input order, so three products give
 * four cells.
 */
internal fun storeMenuCells(
    brand: Brand?,
    products: List<CatalogProduct>,
    lang: String,
): List<CatalogCell> {
    if (brand == null) return emptyList()
    val brandProducts = products.filter { it.storeId == brand.id }
    if (brandProducts.isEmpty()) return emptyList()
    return buildList {
        add(
            CatalogCell.StoreHeader(
                store = StoreBrief(
                    storeId = brand.id,
                    name = brand.name(lang),
                    originNotice = brand.originNotice(lang),
                ),
                first = true,
            ),
        )
        addAll(brandProducts.map(CatalogCell::Item))
    }
}

/**
 * The brand's status text wins. The meta line is used only when the status text is null, and null
 * is returned when both are null.
 */
internal fun storeBrandLine(
    brand: Brand,
    products: List<CatalogProduct>,
    t: KioskLabels,
): String? = brandStatusText(brand, t) ?: brandMetaLine(brand, products, t)
