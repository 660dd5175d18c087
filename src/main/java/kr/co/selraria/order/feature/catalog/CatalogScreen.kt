/*
 * Composes a store catalog screen with a category rail, a product grid and a cart pane, along with
 * the rail row, section header, product card and overlay pieces it draws. CatalogScreen keeps
 * three pieces of local state: the open product id, the chosen chip id and the grid scroll state.
 * Selection, products and cart come in as parameters, and changes go back out through callbacks.
 * Scrolling maps the first visible grid index to a category, which can push a new selection up
 * through onCategorySelected. A rail tap works the other way: it clears the chip, selects the
 * category, then scrolls to that section's header. The content pane shows the first that applies:
 * the open product detail, an empty state, or the grid (sectioned when no chip is chosen, a flat
 * filtered list otherwise).
 */
package kr.co.selraria.order.feature.catalog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.StockPresentation
import kr.co.selraria.order.core.design.component.CartLine
import kr.co.selraria.order.core.design.component.CategoryChipRow
import kr.co.selraria.order.core.design.component.ChipItem
import kr.co.selraria.order.core.design.component.EmptyState
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.ProductShell
import kr.co.selraria.order.core.design.component.ProductShellCart
import kr.co.selraria.order.core.design.component.ProductShellHeader
import kr.co.selraria.order.core.design.component.QuantityControl
import kr.co.selraria.order.feature.cart.CartState

/**
 * 편의점(CVS) 카탈로그 화면 — 좌측 대분류 레일, 가운데 분류별 섹션 그리드, 우측 장바구니.
 *
 * - 그리드는 레일의 대분류마다 섹션 헤더를 두고 이어 그린다. 레일을 누르면 그 섹션으로 스크롤하고,
 *   스크롤 위치의 섹션이 레일에 표시된다.
 * - 선택된 대분류에 실제 상품이 있는 소분류가 있으면 칩으로 보여 주고, 칩을 고르면 그 소분류 상품만 모아 보인다.
 * - 카드를 누르면 [onProductSelected](상품 상세 경로), 카드의 담기(+)는 바로 담거나 옵션·성인 확인이
 *   필요하면 그리드 자리에 상품 상세를 연다.
 *
 * @param canSteerThisCategory 스크롤 위치가 선택 대분류([onCategorySelected])를 바꿔도 되는지. null 이면 허용.
 * @param onLineQuantityChange 장바구니 라인 수량 증감(lineKey, delta). null 이면 수량 조절을 보이지 않는다.
 */
@Composable
fun CatalogScreen(
    categoriesEpoch: Int,
    products: List<CatalogProduct>,
    closedStoreIds: Set<String>,
    categories: List<Category>,
    selectedCategoryId: String?,
    subCategories: List<Category>,
    cart: CartState,
    lang: String,
    canSteerThisCategory: Boolean?,
    categoryTitle: String,
    categorySubtitle: String?,
    onCategorySelected: (String?) -> Unit,
    onProductSelected: (CatalogProduct) -> Unit,
    onCategoryTap: (String, Int) -> Unit,
    trackCategoryTap: (String, Int?) -> Unit,
    onCheckout: () -> Unit,
    onClearCart: () -> Unit,
    onBackToHub: () -> Unit,
    t: (String, String) -> String,
    onAddToCart: (CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Boolean,
    onProductView: (CatalogProduct) -> Unit,
    imageUrl: String?,
    onLineQuantityChange: ((String, Int) -> Unit)? = null,
) {
    // 허브를 다시 방문하면(새 에폭) 열린 상세·칩 선택을 버리고 처음부터 보인다.
    val openProductId = remember(categoriesEpoch) { mutableStateOf<String?>(null) }
    // Keyed on both the epoch and selectedCategoryId, so any change of selected category resets
    // the chip to null ("all"). That includes a change made by scrolling through the
    // LaunchedEffect below.
    var chipId by remember(categoriesEpoch, selectedCategoryId) { mutableStateOf<String?>(null) }
    // Not keyed on the epoch, so it survives a new epoch. ResetToTopOnNewEpoch scrolls it back
    // instead. Only the sectioned grid uses this state; the chip grid below has its own.
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Receives products.isEmpty() as it is at this composition. The effect inside is keyed only on
    // the epoch, so products arriving later do not trigger a reset.
    ResetToTopOnNewEpoch(categoriesEpoch, products.isEmpty(), gridState)

    // Recomputed only when the categories list changes, not on every recomposition.
    val railIds = remember(categories) { categories.map { it.id } }
    // Products whose categoryL1Id is null are dropped by mapNotNull, and the set removes duplicate
    // ids.
    val productCategoryIds = remember(products) { products.mapNotNull { it.categoryL1Id }.toSet() }
    // Not remembered, so it is recomputed on every recomposition from the current selection, rail
    // ids and product category ids.
    val effectiveCategoryId = CvsPlanRules.effectiveCategoryId(selectedCategoryId, railIds, productCategoryIds)
    // 레일의 대분류 순서대로 섹션을 만든다. 상품이 없는 대분류는 섹션이 없다.
    val cells = remember(products, categories, lang) {
        // Rebuilt when products, categories or lang change. Lang is a key because section names
        // come from it.name(lang).
        SectionedCatalog.flatten(SectionedCatalog.build(products, categories, { it.id }, { it.name(lang) }))
    }
    // Remembered per cells list, so a new cells list gets a fresh derived state bound to the new
    // cells.
    val scrolledCategory by remember(cells) {
        // Reading firstVisibleItemIndex inside derivedStateOf means readers recompose only when
        // the category at that index changes, not on every scrolled pixel.
        derivedStateOf { SectionedCatalog.categoryAt(cells, gridState.firstVisibleItemIndex) }
    }
    // 스크롤로 보이는 섹션이 바뀌면 선택 대분류도 따라간다(소분류 칩을 그 대분류로 다시 읽는다).
    LaunchedEffect(scrolledCategory) {
        // When categoryAt yields null for the current index, the effect does nothing.
        val category = scrolledCategory ?: return@LaunchedEffect
        // A null canSteerThisCategory counts as allowed because only false blocks. While a chip is
        // chosen, scrolling never changes the category. The inequality avoids re-reporting the
        // category that is already selected.
        if (canSteerThisCategory != false && chipId == null && category != selectedCategoryId) {
            onCategorySelected(category)
        }
    }
    // Example: no chip, selection "snacks", grid scrolled into "drinks" → the rail highlights
    // "drinks" at once, before the parent echoes the new selection. With a chip chosen, the rail
    // ignores scroll and shows effectiveCategoryId.
    val railSelectedId = if (chipId == null) scrolledCategory ?: effectiveCategoryId else effectiveCategoryId

    val chipCategories = remember(subCategories, products, effectiveCategoryId) {
        // Recomputed only when sub-categories, products or the effective category change. The chip
        // row below is drawn only when this result is non-empty.
        CvsPlanRules.chipsPresent(subCategories, { it.id }, products, effectiveCategoryId)
    }

    // 성인 판정은 대분류·소분류 이름까지 본다.
    val adultKinds = remember(products, categories, subCategories) {
        // Passes top-level and sub-categories as one list, so both levels are visible to the
        // check.
        AdultCheck.kinds(products, categories + subCategories)
    }
    // A product missing from adultKinds counts as NONE, so it is treated as not adult.
    val adult: (CatalogProduct) -> Boolean = { (adultKinds[it.id] ?: AdultCheck.Kind.NONE) != AdultCheck.Kind.NONE }
    // True only for the GOODS kind. A missing entry gives null, which is not GOODS, so the result
    // is false.
    val adultGoods: (CatalogProduct) -> Boolean = { adultKinds[it.id] == AdultCheck.Kind.GOODS }
    val adultLauncher = rememberAdultGateLauncher(lang)

    // Rebuilt whenever cart.items changes. Lookups at the card default to 0 for products with no
    // entry.
    val quantities = remember(cart.items) {
        CvsPlanRules.quantitiesByProduct(cart.items.map { it.productId to it.quantity })
    }
    // Setting openProductId makes the next recomposition take the InPaneProductDetail branch.
    // onProductView reports the view at the same moment.
    val openInPane: (CatalogProduct) -> Unit = { product ->
        openProductId.value = product.id
        onProductView(product)
    }
    // The GOODS flag goes to adultLauncher.run together with a block. The block calls
    // quickAddOrOpen with the broader adult flag, onAddToCart for the add, and openInPane as the
    // way to open the detail.
    val quickAdd: (CatalogProduct) -> Unit = { product ->
        adultLauncher.run(adultGoods(product)) {
            quickAddOrOpen(product, adult(product), { p, options, qty -> onAddToCart(p, options, qty) }, openInPane)
        }
    }
    // Null when onLineQuantityChange is null. ProductCard then shows a count of 0, which leaves
    // only the add button. If lineToDecrease finds no line for the product, nothing is changed.
    val decrease: ((CatalogProduct) -> Unit)? = onLineQuantityChange?.let { change ->
        { product: CatalogProduct ->
            // 같은 상품의 라인이 여럿이면(옵션별) 마지막 라인에서 하나 뺀다.
            CvsPlanRules.lineToDecrease(product.id, cart.items.map { it.productId to it.lineKey })
                ?.let { lineKey -> change(lineKey, -1) }
        }
    }

    // The chip is cleared first so the sectioned grid, whose header indices the scroll targets, is
    // the one shown. The scroll runs in a coroutine from rememberCoroutineScope because scrolling
    // a LazyGridState suspends.
    val onRailSelect: (String) -> Unit = { id ->
        chipId = null
        onCategorySelected(id)
        scope.launch { scrollToHeaderIndex(cells, id, gridState) }
    }
    // Built again on every recomposition, so each row sees the current railSelectedId and the
    // highlight follows the scroll.
    val railItem = CategoryItemContent(categories, lang, railSelectedId, openProductId, onCategoryTap, categories, onRailSelect)

    // Looked up in the current products by id. If the product leaves the list, this becomes null
    // and the grid comes back, even though openProductId still holds the id.
    val openProduct = openProductId.value?.let { id -> products.firstOrNull { it.id == id } }
    // Back is intercepted only while a detail is open, and it closes the detail instead of leaving
    // the screen.
    BackHandler(enabled = openProduct != null) { openProductId.value = null }

    ProductShell(
        header = ProductShellHeader(
            title = categoryTitle,
            meta = categorySubtitle,
            deliveryFee = null,
            onBack = onBackToHub,
            icon = NuruIcons.Store,
            thumbnailUrl = imageUrl,
            accent = CvsPlanRules.doorNote(lang),
        ),
        rail = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // One row per category, addressed by index. Each row is drawn by invoking railItem
                // with that index inside the item scope.
                items(
                    categories.size,
                    key = CategoryItemsKey({ it.id }, categories),
                    contentType = CategoryItemsContentType(CategoryItemsDefaultKey, categories),
                ) { index ->
                    with(railItem) { invoke(index) }
                }
            }
        },
        content = {
            when {
                // Availability is derived from whether the product's store id is in
                // closedStoreIds. onClose, onCheckout and onRefresh all just clear openProductId.
                // Adds are forwarded to onAddToCart with the open product bound.
                openProduct != null -> InPaneProductDetail(
                    product = openProduct,
                    available = openProduct.storeId !in closedStoreIds,
                    adult = adult(openProduct),
                    lang = lang,
                    backLabel = t("kiosk.ui23.backToList", "목록"),
                    backSubtitle = categoryTitle,
                    onAddToCart = { options, quantity -> onAddToCart(openProduct, options, quantity) },
                    // 담기에 성공하면 잠시 뒤 목록으로 돌아간다.
                    onCheckout = { openProductId.value = null },
                    t = t,
                    onClose = { openProductId.value = null },
                    adultBound = adultGoods(openProduct),
                    isLive = true,
                    onRefresh = { openProductId.value = null },
                )
                // Checked after openProduct, so an open detail still shows even when there are no
                // cells.
                cells.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(t("kiosk.catalog.empty", "판매 중인 상품이 없습니다"))
                }
                else -> Column(Modifier.fillMaxSize()) {
                    // The chip row is drawn only when chipsPresent returned at least one
                    // sub-category. Otherwise the grid starts at the top of the column.
                    if (chipCategories.isNotEmpty()) {
                        // 첫 칩 "전체"(id "")는 선택이 없을 때 선택된 것으로 보인다.
                        CategoryChipRow(
                            items = listOf(ChipItem("", t("kiosk.catalog.all", "전체"))) +
                                chipCategories.map { ChipItem(it.id, it.name(lang)) },
                            selectedId = chipId ?: "",
                            onSelect = { id ->
                                chipId = id.ifEmpty { null }
                                if (id.isNotEmpty()) trackCategoryTap(id, chipCategories.indexOfFirst { it.id == id })
                            },
                            modifier = Modifier.padding(horizontal = CvsPlanRules.GRID_PAD_H_DP.dp, vertical = 10.dp),
                        )
                    }
                    // Builds the grid item for a given cell list, so both grid branches share the
                    // same card settings and only the cells differ.
                    val itemArgs: (List<CatalogCell>) -> CatalogProductGridItem = { list ->
                        CatalogProductGridItem(
                            items = list,
                            t = t,
                            imageHeight = CvsPlanRules.CARD_IMAGE_DP.dp,
                            closedStoreIds = closedStoreIds,
                            lang = lang,
                            onProductClick = onProductSelected,
                            onQuickAdd = quickAdd,
                            imageLocked = { AdultGate.hides(adultGoods(it)) },
                            cartQuantity = { quantities[it.id] ?: 0 },
                            onDecrease = decrease,
                        )
                    }
                    // chipId is a delegated var, so it is copied to a local val for the null check
                    // and the later uses.
                    val selectedChip = chipId
                    if (selectedChip == null) {
                        // The full cells list is passed, so grid indices match the indices used by
                        // categoryAt and by the header scroll.
                        val gridItem = itemArgs(cells)
                        // Uses the shared gridState. That state is what scrolledCategory, the rail
                        // scroll and the epoch reset all read or move.
                        CatalogGrid(gridState) {
                            // Items take one column, while header cells span maxLineSpan, a whole
                            // row. With 3 columns, a header fills all three and the next item
                            // starts a new row. The contentType is the cell's class name, so slots
                            // are reused only between cells of the same kind.
                            items(
                                cells.size,
                                key = { index -> catalogCellKey(cells[index]) },
                                span = { index -> if (cells[index] is CatalogCell.Item) GridItemSpan(1) else GridItemSpan(maxLineSpan) },
                                contentType = { index -> cells[index]::class.simpleName },
                            ) { index -> gridItem(this, index) }
                        }
                    } else {
                        // 소분류 칩을 고르면 그 소분류 상품만 모아 한 그리드로 보인다.
                        val visible = remember(products, effectiveCategoryId, selectedChip) {
                            // Recomputed when products, the effective category or the chosen chip
                            // change.
                            CvsPlanRules.visibleProducts(products, effectiveCategoryId, selectedChip)
                        }
                        // Wraps each visible product as an Item cell, so the same grid-item
                        // builder draws them with no headers.
                        val gridItem = itemArgs(visible.map { CatalogCell.Item(it) })
                        // A separate remembered state, so the filtered list keeps its own position
                        // and scrolling it does not change scrolledCategory.
                        CatalogGrid(rememberLazyGridState()) {
                            items(
                                visible.size,
                                key = ProductItemsKey({ it.id }, visible),
                                span = ProductItemsSpan({ GridItemSpan(1) }, visible),
                                contentType = ProductItemsContentType(ProductItemsDefaultKey, visible),
                            ) { index -> gridItem(this, index) }
                        }
                    }
                }
            }
        },
        cart = ProductShellCart(
            lines = cart.items.map { item ->
                CartLine(
                    key = item.lineKey,
                    name = item.name(lang),
                    quantity = item.quantity,
                    lineTotal = item.displayUnitPrice * item.quantity,
                    imageUrl = item.imageUrl,
                    onQuantityChange = onLineQuantityChange?.let { change -> { delta -> change(item.lineKey, delta) } },
                    maxQuantity = item.maxQuantity,
                    optionSummary = cartOptionSummary(item, lang),
                )
            },
            itemsTotal = cart.totalAmount,
            deliveryFee = null,
            onCheckout = onCheckout,
            onClear = onClearCart,
            subtitle = cartSubtitle(cart, emptyList(), lang, t),
        ),
        t = t,
        railWidth = CvsPlanRules.RAIL_WIDTH_DP.dp,
    )
}

/** CVS 그리드 — 3열, 14dp 간격, 상하 16dp·좌우 20dp 여백. */
@Composable
private fun CatalogGrid(
    state: LazyGridState,
    content: androidx.compose.foundation.lazy.grid.LazyGridScope.() -> Unit,
) {
    // The column count, gaps and padding all come from CvsPlanRules constants. The same gap is
    // used between rows and between columns.
    LazyVerticalGrid(
        columns = GridCells.Fixed(CvsPlanRules.GRID_COLUMNS),
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = CvsPlanRules.GRID_PAD_H_DP.dp,
            vertical = CvsPlanRules.GRID_PAD_V_DP.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(CvsPlanRules.GRID_GAP_DP.dp),
        horizontalArrangement = Arrangement.spacedBy(CvsPlanRules.GRID_GAP_DP.dp),
        content = content,
    )
}

/** 셀 종류별 접두어로 매장/분류/상품 key 가 겹치지 않게 한다. */
private fun catalogCellKey(cell: CatalogCell): Any = when (cell) {
    is CatalogCell.StoreHeader -> "s:${cell.store.storeId}"
    is CatalogCell.Header -> "h:${cell.categoryId}"
    is CatalogCell.Item -> cell.product.id
}

/** 새 에폭(허브 재방문)이 오면 목록을 맨 위로 되돌린다. 목록이 비어 있으면 되돌릴 것이 없다. */
@Composable
internal fun ResetToTopOnNewEpoch(epoch: Int, empty: Boolean, grid: LazyGridState) {
    // Also runs on first composition because the key starts out new. The empty flag is the value
    // captured for this epoch.
    LaunchedEffect(epoch) {
        if (!empty) grid.scrollToItem(0)
    }
}

/**
 * CVS 좌측 레일 한 줄 — 46dp 높이, 18dp 아이콘, 15sp. 선택 = 연한 레드 바탕 + 레드 굵은 글씨.
 */
@Composable
internal fun RailItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    remoteImageUrl: String?,
) {
    // Selection changes both the background and the text colour and weight, so the two read from
    // the same flag.
    val c = NuruTheme.colors
    // Clipping comes before background and clickable, so the highlight and the touch ripple keep
    // the rounded corners. Padding comes after clickable, so the whole row, padding included,
    // takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(CvsPlanRules.RAIL_ITEM_HEIGHT_DP.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.brandRedSubtle else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // 아이콘이 없는 분류는 글자만 보인다.
        if (!remoteImageUrl.isNullOrBlank()) {
            // Fit scaling keeps the whole icon inside the square without cropping. The label is
            // passed but not drawn.
            MediaImage(
                url = remoteImageUrl,
                label = label,
                modifier = Modifier.size(CvsPlanRules.RAIL_ICON_DP.dp),
                contentScale = ContentScale.Fit,
                showLabel = false,
            )
        }
        // A long label is cut to one line with an ellipsis instead of growing the fixed-height
        // row.
        Text(
            label,
            color = if (selected) c.brandRed else c.textBody,
            fontSize = CvsPlanRules.RAIL_FONT_SP.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 카탈로그 그리드의 매장 섹션 헤더 — 매장 이름과(있으면) 원산지 안내. 첫 셀이면 위 여백이 없다. */
@Composable
internal fun StoreSectionHeader(
    store: StoreBrief,
    first: Boolean,
    t: (String, String) -> String,
) {
    // The first header gets no top padding. Later ones get 18dp to separate them from the cards
    // above.
    Column(Modifier.fillMaxWidth().padding(top = if (first) 0.dp else 18.dp, start = 4.dp, end = 4.dp)) {
        Text(
            store.name,
            color = NuruTheme.colors.textPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null or blank notice produces no second line at all.
        store.originNotice?.takeIf { it.isNotBlank() }?.let { origin ->
            Text(
                "${t("kiosk.catalog.bf55a6b2", "원산지")} · $origin",
                color = NuruTheme.colors.textSecondary,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * CVS 상품 카드 — 사진([imageHeight]) 아래 이름·보조줄(설명 + 재고 배지)·가격, 담기(+)/수량 조절.
 * 담을 수 없는 상품(품절·마감)은 흐리게 그리고 누를 수 없다.
 */
@Composable
internal fun ProductCard(
    imageHeight: Dp,
    product: CatalogProduct,
    storeOpen: Boolean,
    lang: String,
    t: (String, String) -> String,
    onClick: () -> Unit,
    onQuickAdd: (() -> Unit)?,
    imageLocked: Boolean,
    cartQty: Int,
    onDecrease: (() -> Unit)?,
) {
    // The display state combines status, current stock and whether the store is open. Both
    // sellability and the badge text are derived from it.
    val display = StockPresentation.of(product.status, product.currentStock, storeOpen)
    // This flag drives the card's click, its dimming and whether the quantity control is enabled.
    val sellable = StockPresentation.canAddToCart(display)
    val badge = StockPresentation.badgeText(display, product.currentStock, t)
    // The same shape is used for clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    // 담긴 상품은 레드 테두리로 바로 알아보게 한다.
    val inCart = cartQty > 0
    // When not sellable, the card is not clickable and everything in it, including image and
    // price, is drawn at 45% opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(if (inCart) 2.dp else 1.dp, if (inCart) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle, shape)
            .background(NuruTheme.colors.surfaceCard)
            .clickable(enabled = sellable, onClick = onClick)
            .alpha(if (sellable) 1f else 0.45f),
    ) {
        Box(
            Modifier.fillMaxWidth().height(imageHeight).background(NuruTheme.colors.surfacePage),
            contentAlignment = Alignment.Center,
        ) {
            // A locked image uses AdultLockedImage in place of the product photo. The label is
            // hidden either way.
            if (imageLocked) {
                AdultLockedImage(imageUrl = product.imageUrl, lang = lang, modifier = Modifier.fillMaxSize(), showLabel = false)
            } else {
                MediaImage(
                    url = product.imageUrl,
                    label = product.name(lang),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The 19 mark depends only on product.adultOnly, independently of whether the image is
            // locked.
            if (product.adultOnly) {
                AdultMark(Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        Column(Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 12.dp)) {
            Text(
                product.name(lang),
                color = NuruTheme.colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Falls back to the "ko" description when the requested language has none. The value
            // is null if both are missing.
            val description = product.shortDescriptionI18n[lang] ?: product.shortDescriptionI18n["ko"]
            // No sub line is drawn when cardSubLine returns null. The text turns red whenever a
            // badge is present.
            CvsPlanRules.cardSubLine(description, badge)?.let { sub ->
                Text(
                    sub,
                    color = if (badge != null) NuruTheme.colors.brandRed else NuruTheme.colors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the price all the width the quantity control does not use.
                Box(Modifier.weight(1f)) { CardPriceLine(product, t) }
                // Without onQuickAdd there is no spacer and no control, only the price.
                if (onQuickAdd != null) {
                    Spacer(Modifier.width(6.dp))
                    // 뺄 방법이 없으면 담긴 수량과 상관없이 담기 버튼만 보인다.
                    QuantityControl(
                        count = if (onDecrease != null) cartQty else 0,
                        enabled = sellable,
                        onIncrease = onQuickAdd,
                        onDecrease = onDecrease ?: {},
                    )
                }
            }
        }
    }
}

/** 성인 상품 표시 — 빨간 원 안의 "19". */
@Composable
internal fun AdultMark(modifier: Modifier = Modifier) {
    // The circle is fixed at 26dp. Callers position it through the modifier, as the card does at
    // the image's top end.
    Box(
        modifier.size(26.dp).clip(CircleShape).background(NuruTheme.colors.brandRed),
        contentAlignment = Alignment.Center,
    ) {
        // The number is drawn in the on-brand text colour on the red circle.
        Text("19", color = NuruTheme.colors.textOnBrand, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * 상품 카드 사진 위에 얹는 표시 — 재고/마감 배지([badgeInfo])와, 담을 수 없으면 품절 가림막.
 */
@Composable
internal fun BoxScope.ProductCardContent(
    badgeInfo: String?,
    canAddToCart: Boolean,
) {
    // The scrim is drawn first, so the badge stays on top of it and remains readable.
    if (!canAddToCart) {
        Box(Modifier.fillMaxSize().background(NuruTheme.colors.soldOutScrim))
    }
    // A null or blank badge adds no box, leaving only the scrim, if any.
    if (!badgeInfo.isNullOrBlank()) {
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(NuruTheme.colors.inkBar)
                .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
            // Brand-contrast text on the ink bar background, at 11sp bold.
            Text(badgeInfo, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = NuruTheme.colors.textOnBrand)
        }
    }
}
