/*
 * Renders a kiosk food menu with a rail of brands on the left. The right pane shows one of three
 * things: an empty state, an in-pane product detail, or a category chip row above a sectioned
 * product grid, with a cart panel handed to ProductShell. Products are grouped into sections by
 * menu category, and each section is headed by its store's brief. As the grid scrolls, the visible
 * category drives the selected chip and, through onBrandSelect, the selected brand. Tapping a
 * product stores an open-product id that swaps the grid for the detail; system back and the
 * detail's back and close callbacks clear it. BrandRailItem draws one rail row with a thumbnail,
 * name and status line.
 */
package kr.co.selraria.order.feature.catalog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.CartLine
import kr.co.selraria.order.core.design.component.CategoryChipRow
import kr.co.selraria.order.core.design.component.ChipItem
import kr.co.selraria.order.core.design.component.EmptyState
import kr.co.selraria.order.core.design.component.ProductShell
import kr.co.selraria.order.core.design.component.ProductShellCart
import kr.co.selraria.order.core.design.component.ProductShellHeader
import kr.co.selraria.order.feature.cart.CartState

@Composable
fun BrandMenuScreen(
    epoch: Int,
    brands: List<Brand>,
    selectedBrandId: String?,
    products: List<CatalogProduct>,
    categories: List<Category>,
    cart: CartState,
    lang: String,
    cartCount: Long?,
    title: String,
    subtitle: String?,
    onClearCart: () -> Unit,
    onBrandSelect: (String) -> Unit,
    onProductClick: (CatalogProduct) -> Unit,
    onLineQuantityChange: (String, Int) -> Unit,
    onCheckout: () -> Unit,
    onBack: () -> Unit,
    t: (String, String) -> String = { _, f -> f },
    onAddToCart: ((CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Boolean)? = null,
    onProductViewed: (CatalogProduct) -> Unit = {},
) {
    // Falls back to the first brand when selectedBrandId is null or matches no brand. It is null
    // only when brands is empty, which shows the no-brand empty state below.
    val selectedBrand = brands.firstOrNull { it.id == selectedBrandId } ?: brands.firstOrNull()
    // Keyed on epoch, so a new epoch discards any open product. The state object itself is handed
    // to the rail item content so rail taps can close the detail.
    val openProductIdState = remember(epoch) { mutableStateOf<String?>(null) }
    var openProductId by openProductIdState
    // Resolved against the current products, so the detail closes if the product leaves the list,
    // even though the id is still stored.
    val openProduct = openProductId?.let { id -> products.firstOrNull { it.id == id } }
    // Enabled only while a detail is shown, so system back closes the detail first instead of
    // leaving the screen.
    BackHandler(enabled = openProduct != null) { openProductId = null }
    // Keyed on the product id, so onProductViewed fires once per opened product rather than on
    // every recomposition. A null key (nothing open) does nothing.
    LaunchedEffect(openProduct?.id) {
        openProduct?.let { onProductViewed(it) }
    }

    // The chip selection resets to null whenever the products list changes.
    var selectedCategoryId by remember(products) { mutableStateOf<String?>(null) }
    val menuCategories = remember(products, categories, brands) {
        KFoodOpenFirst.menuCategories(products, categories, brands)
    }
    val brandById = remember(brands) { brands.associateBy { it.id } }
    val closedStores = remember(brands) { closedStoreIds(brands) }
    val storeImages = remember(products) { storeImagesOf(products) }
    // A product can map to several lines, for example the same item added with different options.
    val cartByProduct = remember(cart.items) { cart.items.groupBy { it.productId } }
    // 섹션마다 첫 상품의 가게 정보를 헤더로 붙인다.
    val cells = remember(products, menuCategories, lang, brandById) {
        // A section with no products, or whose first product's storeId is not among the brands,
        // gets a null header.
        SectionedCatalog.flatten(
            SectionedCatalog.build(products, menuCategories, { it.id }, { it.name(lang) }, { it.categoryL2Id }),
        ) { section ->
            section.products.firstOrNull()?.storeId?.let { brandById[it] }?.let { brand ->
                StoreBrief(brand.id, brand.name(lang), brand.originNotice(lang))
            }
        }
    }
    // 카테고리 id → 가게 id
    val brandOfCategory = remember(products) {
        // Products without a categoryL2Id are skipped. If one category holds products from several
        // stores, the last product's store wins, because toMap keeps the last value for a
        // duplicate key.
        products.mapNotNull { p -> p.categoryL2Id?.let { it to p.storeId } }.toMap()
    }
    // 가게 id → 그 가게의 첫 카테고리 id
    val firstCategoryOfBrand = remember(menuCategories, brandOfCategory) {
        // Reversed before toMap so each store keeps its earliest category in menu order. For
        // example, store S with categories [c1, c3] gives (S,c1),(S,c3); reversed this is
        // (S,c3),(S,c1), and toMap keeps S→c1.
        menuCategories.mapNotNull { c ->
            brandOfCategory[c.id]?.let { sid -> sid to c.id }
        }.reversed().toMap()
    }
    val brandCategories = remember(menuCategories, brandOfCategory, selectedBrand?.id) {
        // Categories with no product-derived store map to null here, so they never match a
        // non-null selected brand.
        menuCategories.filter { brandOfCategory[it.id] == selectedBrand?.id }
    }
    val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // derivedStateOf only publishes when the computed category changes, so the effect below
    // restarts per category, not per scrolled row. It is remembered per cells, so a rebuilt cell
    // list gets a fresh derivation.
    val scrolledCategory by remember(cells) {
        derivedStateOf { SectionedCatalog.categoryAt(cells, gridState.firstVisibleItemIndex) }
    }
    ResetToTopOnNewEpoch(epoch, cells.isEmpty(), gridState)
    // 스크롤 위치의 카테고리에 맞춰 선택 칩과 선택 브랜드를 따라간다.
    LaunchedEffect(scrolledCategory) {
        // A position with no category leaves both the chip and the brand unchanged.
        val category = scrolledCategory ?: return@LaunchedEffect
        if (category != selectedCategoryId) {
            selectedCategoryId = category
        }
        // onBrandSelect is called only when the scrolled category's store differs from the
        // selectedBrandId parameter, so scrolling within one brand raises no repeated calls.
        brandOfCategory[category]?.let { brandId ->
            if (brandId != selectedBrandId) onBrandSelect(brandId)
        }
    }

    // With prepMinutes 12 and the default template, this yields "Name · 평균 12분". Without
    // prepMinutes it is just the brand name.
    val brandSubtitle = remember(selectedBrand?.id, selectedBrand?.prepMinutes, lang) {
        selectedBrand?.let { brand ->
            val minutes = brand.prepMinutes
            if (minutes == null) {
                brand.name(lang)
            } else {
                brand.name(lang) + " · " + t("kiosk.food.avgMinutes", "평균 %d분").format(minutes)
            }
        }
    }
    // The header prefers the brand line and falls back to the subtitle parameter only when no
    // brand is selected.
    val header = ProductShellHeader(title, brandSubtitle ?: subtitle, cartCount, onBack, NuruIcons.Food)
    // Bundles what each rail row needs, including the open-product state, the grid state and the
    // first category per store, into a per-index row renderer that the LazyColumn below invokes.
    val railItem = BrandMenuScreenItemContent(
        brands, lang, selectedBrand, storeImages, openProductIdState, onBrandSelect,
        scope, cells, firstCategoryOfBrand, gridState, t,
    )
    // A line's amount is unit price times quantity, e.g. 4500 × 2 = 9000. Quantity changes are
    // routed by lineKey, so option variants of one product stay separate.
    val cartLines = cart.items.map { item ->
        CartLine(
            item.lineKey,
            item.name(lang),
            item.quantity,
            item.displayUnitPrice * item.quantity,
            item.imageUrl,
            { quantity -> onLineQuantityChange(item.lineKey, quantity) },
            item.maxQuantity,
            cartOptionSummary(item, lang),
        )
    }
    // Uses cart.totalAmount as given rather than summing the line amounts above.
    val shellCart = ProductShellCart(
        cartLines,
        cart.totalAmount,
        cartCount,
        onCheckout,
        onClearCart,
        cartSubtitle(cart, brands, lang, t),
    )

    ProductShell(
        header,
        {
            Text(
                t("kiosk.food.brands", "브랜드"),
                modifier = Modifier.padding(start = 11.dp, top = 6.dp, end = 11.dp, bottom = 8.dp),
                color = NuruTheme.colors.textDisabled,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.1.em,
            )
            // Rows are keyed by brand id, so each row's composition follows its brand if the list
            // is reordered.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // 레일 탭은 RailTapRule 로 열린 상세를 닫고 브랜드를 고른 뒤, 그 매장 배너(없으면 첫 분류)로 스크롤한다.
                items(
                    brands.size,
                    key = { index -> brands[index].id },
                    contentType = BrandMenuScreenContentTypeAt(BrandMenuScreenNullKey, brands),
                ) { index -> railItem(this, index) }
            }
        },
        {
            if (selectedBrand == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(t("kiosk.food.noBrand", "이용할 수 있는 브랜드가 없습니다"))
                }
            } else if (openProduct != null && onAddToCart != null) {
                val openBrand = brands.firstOrNull { it.id == openProduct.storeId }
                val brandName = openBrand?.name(lang)
                // The store counts as open unless its id is in the closed-store set derived from
                // brands.
                val isOpen = openProduct.storeId !in closedStores
                // Stock management is off when the product's store is not found among brands.
                val managesStock = openBrand != null && openBrand.managesStock
                val adultOnly = Ui23Rules.isAdultOnly(Ui23Rules.namesFor(openProduct, categories))
                // Uses the brand-specific "%s 메뉴" label when the store is known, otherwise the
                // generic list label.
                val backLabel = brandName?.let { t("kiosk.ui23.brandMenu", "%s 메뉴").format(it) }
                    ?: t("kiosk.ui23.backToList", "목록")
                // listOfNotNull drops a missing brand or category, giving e.g. "Title · Brand ·
                // Category" or "Title · Category".
                val breadcrumb = listOfNotNull(
                    title,
                    brandName,
                    categories.firstOrNull { it.id == openProduct.categoryL2Id }?.name(lang),
                ).joinToString(" · ")
                val brandLine = brandName?.let { name ->
                    openBrand?.prepMinutes?.let { minutes ->
                        name + " · " + t("kiosk.food.avgMinutes", "평균 %d분").format(minutes)
                    } ?: name
                }
                // Both the back callback and onClose clear the open id, which returns the pane to
                // the grid.
                InPaneProductDetail(
                    openProduct,
                    isOpen,
                    adultOnly,
                    lang,
                    backLabel,
                    breadcrumb,
                    brandLine,
                    { selected, quantity -> onAddToCart(openProduct, selected, quantity) },
                    { openProductId = null },
                    t,
                    managesStock = managesStock,
                    onClose = { openProductId = null },
                )
            } else {
                Column(Modifier.fillMaxSize()) {
                    // The chip row and its divider are hidden when the selected brand has no
                    // categories.
                    if (brandCategories.isNotEmpty()) {
                        CategoryChipRow(
                            brandCategories.map { ChipItem(it.id, it.name(lang)) },
                            selectedCategoryId,
                            { id ->
                                selectedCategoryId = id
                                // Scrolls to the first cell whose category equals the tapped id.
                                // If none matches, the chip still changes but the grid does not
                                // move.
                                scope.launch {
                                    val index = cells.indices.firstOrNull { SectionedCatalog.categoryAt(cells, it) == id }
                                    if (index != null) gridState.scrollToItem(index)
                                }
                            },
                            Modifier.padding(top = 14.dp, bottom = 12.dp),
                        )
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(NuruTheme.colors.borderSubtle),
                        )
                    }
                    if (cells.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            EmptyState(t("kiosk.catalog.empty", "판매 중인 상품이 없습니다"))
                        }
                    } else {
                        // 장바구니 담기가 가능하면 빠른 담기, 아니면 상세 열기로 넘긴다.
                        val quickAdd: ((CatalogProduct) -> Unit)? = if (onAddToCart == null) {
                            // With no onAddToCart there is no quick add. Otherwise quickAddOrOpen
                            // receives the product's adult-only flag and a fallback that opens the
                            // in-pane detail.
                            null
                        } else {
                            { p: CatalogProduct ->
                                quickAddOrOpen(
                                    p,
                                    Ui23Rules.isAdultOnly(Ui23Rules.namesFor(p, categories)),
                                    { a, b, quantity -> onAddToCart(a, b, quantity) },
                                    { openProductId = it.id },
                                )
                            }
                        }
                        KFoodMenuList(
                            cells,
                            gridState,
                            closedStores,
                            brandById,
                            storeImages,
                            cartByProduct,
                            lang,
                            { p ->
                                if (onAddToCart != null) {
                                    // When cart adding is available, a tap opens the detail in the
                                    // pane; otherwise the tap is delegated to onProductClick.
                                    openProductId = p.id
                                } else {
                                    onProductClick(p)
                                }
                            },
                            onLineQuantityChange,
                            t,
                            onQuickAdd = quickAdd,
                        )
                    }
                }
            }
        },
        shellCart,
        t,
        railWidth = 240.dp,
    )
}

/**
 * Selected rows get a subtle red background and a bold name. A brand that is not accepting orders
 * uses disabled colours for its name and status.
 */
@Composable
fun BrandRailItem(
    brand: Brand,
    lang: String,
    selected: Boolean,
    imageUrl: String?,
    onClick: () -> Unit,
    t: (String, String) -> String,
    statusText: String? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) NuruTheme.colors.brandRedSubtle else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 9.dp)
            .alpha(1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        KFoodBrandThumb(brand.name(lang), imageUrl, !brand.acceptingOrders)
        Column(Modifier.weight(1f)) {
            Text(
                brand.name(lang),
                color = when {
                    // Checked before selected, so a selected brand that is not accepting orders
                    // still shows the disabled colour.
                    !brand.acceptingOrders -> NuruTheme.colors.textDisabled
                    selected -> MaterialTheme.colorScheme.primary
                    else -> NuruTheme.colors.textPrimary
                },
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An explicit statusText overrides brandStatusText; a null or blank result hides the
            // second line entirely.
            val status = statusText ?: brandStatusText(brand, t)
            if (!status.isNullOrBlank()) {
                Text(
                    status,
                    color = if (brand.acceptingOrders) NuruTheme.colors.textSecondary else NuruTheme.colors.textDisabled,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
