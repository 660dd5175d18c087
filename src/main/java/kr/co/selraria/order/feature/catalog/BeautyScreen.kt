/*
 * Renders a kiosk catalog screen for a brand-based storefront. It shows a left rail of brands, a
 * main area and a cart summary built from CartState. The main area holds either an empty notice,
 * an inline product detail, or a hero banner over a three-column product grid. BeautyScreen owns
 * the selection state: openProductId chooses between grid and detail, and both it and the grid
 * scroll state are keyed to the current brand id, so switching brands resets them. Rail taps go
 * through RailTapRule to decide the next open product and brand. The detail pane prices the
 * product plus the chosen option via PriceLine and returns to the grid only when onAddToCart
 * reports success.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.Sizes
import kr.co.selraria.order.core.design.Space
import kr.co.selraria.order.core.design.StockPresentation
import kr.co.selraria.order.core.design.tabularNums
import kr.co.selraria.order.core.design.component.CartLine
import kr.co.selraria.order.core.design.component.ChipItem
import kr.co.selraria.order.core.design.component.EmptyState
import kr.co.selraria.order.core.design.component.FilterChipRow
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.PrimaryCta
import kr.co.selraria.order.core.design.component.ProductShell
import kr.co.selraria.order.core.design.component.ProductShellCart
import kr.co.selraria.order.core.design.component.ProductShellHeader
import kr.co.selraria.order.core.design.component.SecondaryCta
import kr.co.selraria.order.feature.cart.CartState

/**
 * 코스메틱 브랜드 화면 — 좌측 브랜드 레일, 상품 그리드와 인라인 상품 상세, 장바구니 요약.
 */
@Composable
fun BeautyScreen(
    brands: List<Brand>,
    selectedBrandId: String?,
    products: List<CatalogProduct>,
    /** 브랜드 레일에 함께 쓰는 상품 — 기본은 [products]. */
    railProducts: List<CatalogProduct> = products,
    cart: CartState,
    lang: String,
    count: Long?,
    title: String,
    subtitle: String?,
    onClearCart: () -> Unit,
    onBrandSelect: (String) -> Unit,
    onAddToCart: (CatalogProduct, ProductOptionGroup?, ProductOption?) -> Boolean,
    onCheckout: () -> Unit,
    onBack: () -> Unit,
    t: (String, String) -> String = remember { { _: String, f: String -> f } },
) {
    // Falls back to the first brand when selectedBrandId is null or matches nothing, so
    // currentBrand is null only when brands is empty; that null selects the empty-state branch
    // below.
    val currentBrand = brands.firstOrNull { it.id == selectedBrandId } ?: brands.firstOrNull()
    // Recomputed only when the brands list changes; a product whose storeId is in this set is
    // treated as not open in both the detail pane and the grid.
    val closedStores = remember(brands) { closedStoreIds(brands) }
    // 재고 관리 대상 매장 id 집합.
    val managedStores = remember(brands) { brands.filter { it.managesStock }.map { it.id }.toSet() }
    // Keyed on the current brand id, so selecting another brand discards the open product and
    // shows the grid again; null means the grid is shown.
    var openProductId by remember(currentBrand?.id) { mutableStateOf<String?>(null) }
    // Looked up in products, not railItems, so an id missing from the current products yields null
    // and the grid is shown even though openProductId keeps its value.
    val openProduct = products.firstOrNull { it.id == openProductId }
    // 그리드 스크롤 위치를 브랜드 단위로 기억 — 상세에서 목록으로 돌아와도 스크롤이 보존된다. 브랜드 전환 시엔 새 상태라 상단부터.
    val gridState = remember(currentBrand?.id) { LazyGridState() }
    // 브랜드 레일용 상품 — 레일 상품과 현재 상품을 id 기준으로 중복 제거.
    val railItems = remember(railProducts, products) { (railProducts + products).distinctBy { it.id } }

    // ProductShell 조립 — 헤더 + 좌측 브랜드 레일 + 본문 + 장바구니 요약.
    ProductShell(
        header = ProductShellHeader(title = title, meta = subtitle, deliveryFee = count, onBack = onBack),
        rail = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keyed by brand id; each row gets the shared railItems and the open product id so
                // its tap can decide what stays open.
                items(brands, key = { it.id }) { brand ->
                    BrandRailItem(
                        brand = brand,
                        lang = lang,
                        railItems = railItems,
                        t = t,
                        currentBrand = currentBrand,
                        onBrandSelect = onBrandSelect,
                        openProductId = openProductId,
                        onOpenProduct = { openProductId = it },
                    )
                }
            }
        },
        content = {
            when {
                // Branch order matters: a missing brand is checked first, and only then does an
                // open product take precedence over the grid.
                currentBrand == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(text = t("kiosk.food.noBrand", "이용할 수 있는 브랜드가 없습니다"))
                }
                // storeOpen and managedStock come from the precomputed sets by the product's own
                // storeId, not by the selected brand.
                openProduct != null -> ProductDetailPane(
                    product = openProduct,
                    storeOpen = openProduct.storeId !in closedStores,
                    managedStock = openProduct.storeId in managedStores,
                    lang = lang,
                    onBack = { openProductId = null },
                    onAddToCart = onAddToCart,
                    t = t,
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    // 브랜드 히어로 배너 — 브랜드 사진, 이름, 메타 줄.
                    BrandHeroBanner(
                        url = brandPhotoUrl(currentBrand.id, products),
                        name = currentBrand.name(lang),
                        caption = brandMetaLine(currentBrand, products, t),
                    )
                    // weight(1f) gives the grid all the height left under the banner inside this
                    // Column.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        ProductListPane(
                            gridState = gridState,
                            products = products,
                            closedStoreIds = closedStores,
                            managedStores = managedStores,
                            lang = lang,
                            onProductTap = { openProductId = it.id },
                            t = t,
                        )
                    }
                }
            }
        },
        cart = ProductShellCart(
            lines = cart.items.map { i ->
                CartLine(
                    key = i.lineKey,
                    name = i.name(lang),
                    quantity = i.quantity,
                    lineTotal = i.displayUnitPrice * i.quantity,
                    optionSummary = cartOptionSummary(i, lang),
                )
            },
            itemsTotal = cart.totalAmount,
            deliveryFee = count,
            onCheckout = onCheckout,
            onClear = onClearCart,
            subtitle = cartSubtitle(cart, brands, lang, t),
        ),
        t = t,
    )
}

/**
 * 상품 목록 그리드 — 3열, 상품이 없으면 안내 문구.
 */
@Composable
private fun ProductListPane(
    gridState: LazyGridState,
    products: List<CatalogProduct>,
    closedStoreIds: Set<String>,
    managedStores: Set<String> = emptySet(),
    lang: String,
    onProductTap: (CatalogProduct) -> Unit,
    t: (String, String) -> String,
) {
    // An empty product list shows a centered notice instead of an empty grid.
    if (products.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyState(text = t("kiosk.catalog.empty", "판매 중인 상품이 없습니다"))
        }
    } else {
        // The item builder is remembered on all of its inputs, so a new builder is made only when
        // one of them changes by equality.
        val gridItem = remember(products, closedStoreIds, managedStores, lang, t, onProductTap) {
            BeautyProductGridItem(products, closedStoreIds, managedStores, lang, t, onProductTap)
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are addressed by index and keyed by product id; the builder receives the grid
            // item scope and the index, so it must index into this same products list.
            items(products.size, key = { products[it].id }) { index ->
                gridItem(this, index)
            }
        }
    }
}

/**
 * 상품 상세 — 이미지 | 정보 좌우 배치의 인라인 상세 패널.
 * 장바구니 추가 성공 시 [onBack] 으로 목록 복귀.
 */
@Composable
private fun ProductDetailPane(
    product: CatalogProduct,
    storeOpen: Boolean,
    /** 재고 관리 대상 매장 여부 — 담기 가능할 때 표시할 배지에 쓴다. */
    managedStock: Boolean = false,
    lang: String,
    onBack: () -> Unit,
    onAddToCart: (CatalogProduct, ProductOptionGroup?, ProductOption?) -> Boolean,
    t: (String, String) -> String,
) {
    // Only the first option group is shown and passed to onAddToCart; it is null when the product
    // has no groups.
    val group = product.optionGroups.firstOrNull()
    // 상세가 새로 열릴 때마다 첫 옵션으로 리셋(이전 상품의 선택이 새지 않도록).
    var selectedOption by remember(product.id) { mutableStateOf(group?.options?.firstOrNull()?.optionId) }
    // Maps the selected id back to an option; null when there is no group, no options or no
    // matching id, and then the extra price below is 0.
    val option = group?.options?.firstOrNull { it.optionId == selectedOption }

    // Back button on top, then image and information side by side beneath it.
    Column(modifier = Modifier.fillMaxSize().padding(Space.lg)) {
        SecondaryCta(
            text = t("kiosk.beauty.backToList", "← 목록으로"),
            onClick = onBack,
            modifier = Modifier.width(Sizes.backButtonWidth),
        )
        Row(
            modifier = Modifier.fillMaxSize().padding(top = Space.md),
            horizontalArrangement = Arrangement.spacedBy(Space.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // The 0.46 and 0.54 weights split the row width, and aspectRatio(1f) keeps the image
            // square at its share.
            MediaImage(
                url = product.imageUrl,
                label = product.name(lang),
                modifier = Modifier.weight(0.46f).aspectRatio(1f).clip(RoundedCornerShape(20.dp)),
            )
            Column(modifier = Modifier.weight(0.54f)) {
                Text(text = product.name(lang), style = MaterialTheme.typography.headlineMedium)
                // 고객용 판매 설명 — 비어 있으면 줄 자체를 그리지 않는다.
                val description = ProductDescriptionText.forDetail(product, lang)
                // Whitespace-only text is skipped as well, since isNullOrBlank treats it as blank.
                if (!description.isNullOrBlank()) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodyLarge,
                        color = NuruTheme.colors.textSecondary,
                        modifier = Modifier.padding(top = Space.xs),
                    )
                }
                Box(modifier = Modifier.padding(top = Space.md), contentAlignment = Alignment.TopStart) {
                    // extraPrice is the selected option's price, so a sellPrice of 12,000 with an
                    // option priced 3,000 shows 15,000.
                    PriceLine(
                        product = product,
                        lang = lang,
                        extraPrice = option?.price ?: 0L,
                        large = true,
                        t = t,
                    )
                }
                // The group heading and chips appear only when a group exists and has at least one
                // option.
                if (group != null && group.options.isNotEmpty()) {
                    Text(
                        text = group.name(lang),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = Space.lg, bottom = Space.sm),
                    )
                    // Tapping a chip stores its optionId, which recomputes option and with it the
                    // price line and the button total.
                    FilterChipRow(
                        items = group.options.map { ChipItem(it.optionId, it.name(lang)) },
                        selectedId = selectedOption ?: "",
                        onSelect = { selectedOption = it },
                    )
                }
                // One display state built from product status, current stock and store openness
                // decides both whether adding is allowed and which badge or label text is shown.
                val display = StockPresentation.of(product.status, product.currentStock, storeOpen)
                val sellable = StockPresentation.canAddToCart(display)
                // A badge is requested only when the product is sellable; managedStock and current
                // stock are passed along with the display state.
                val badge = if (sellable) StockPresentation.managedBadge(display, product.currentStock, managedStock, lang, t)
                else null
                if (badge != null) {
                    Text(
                        text = badge,
                        color = NuruTheme.colors.brandRed,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = Space.lg),
                    )
                }
                // When sellable, the label shows sell price plus option price with %,d grouping,
                // e.g. 12000 + 3000 becomes "장바구니 담기 — ₩15,000" under the default template;
                // otherwise it is the stock badge text, or the sold-out text when that is null.
                val cta = if (sellable)
                    String.format(t("kiosk.order.addToCartPrice", "장바구니 담기 — ₩%,d"), product.sellPrice + (option?.price ?: 0L))
                else StockPresentation.badgeText(display, product.currentStock, t) ?: t("kiosk.product.soldOut", "품절")
                // Disabled when not sellable; the detail closes through onBack only when
                // onAddToCart returns true, so a rejected add keeps the detail and its selection
                // open.
                PrimaryCta(
                    text = cta,
                    onClick = { if (onAddToCart(product, group, option)) onBack() },
                    modifier = Modifier.fillMaxWidth().padding(top = Space.lg),
                    enabled = sellable,
                )
            }
        }
    }
}

/**
 * 판매가(+옵션가) 한 줄 — 원가가 판매가보다 높으면 취소선 원가와 할인 태그를 붙인다.
 */
@Composable
fun PriceLine(
    product: CatalogProduct,
    lang: String,
    extraPrice: Long = 0L,
    large: Boolean = false,
    t: (String, String) -> String,
) {
    // The price actually shown as current: base sell price plus the option's extra.
    val sell = product.sellPrice + extraPrice
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // large selects the bigger headline style used by the detail pane; tabularNums keeps digit
        // widths fixed so prices align.
        val priceStyle = if (large) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge
        Text(
            text = PriceFormat.won(sell, t),
            style = priceStyle.tabularNums(),
        )
        val originalPrice = product.originalPrice
        // Strikethrough and discount appear only when the original price is above the combined
        // sell price, e.g. original 20,000 against sell 15,000; a null, equal or lower original
        // shows the sell price alone.
        if (originalPrice != null && originalPrice > sell) {
            Text(
                text = PriceFormat.won(originalPrice, t),
                style = MaterialTheme.typography.bodyMedium.tabularNums(),
                color = NuruTheme.colors.textSecondary,
                textDecoration = TextDecoration.LineThrough,
            )
            // The percentage comes from Ui23Rules using sell and original; a null result drops
            // only the tag and keeps the strikethrough price.
            val discount = Ui23Rules.discountPercent(sell, originalPrice)
            if (discount != null) {
                DiscountTag(discount)
            }
        }
    }
}

/**
 * Small red pill showing the percentage after a minus sign, so 25 renders as "-25%".
 */
@Composable
internal fun DiscountTag(percent: Int) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(NuruTheme.colors.brandRed)
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            text = "-$percent%",
            color = NuruTheme.colors.textOnBrand,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * 뷰티 브랜드 레일 한 줄 — 브랜드 사진 썸네일 + 이름 + 보조줄([brandMetaLine]).
 * 탭하면 [RailTapRule] 에 따라 열린 상세를 정리하고 그 브랜드를 고른다.
 */
@Composable
private fun BrandRailItem(
    brand: Brand,
    lang: String,
    railItems: List<CatalogProduct>,
    t: (String, String) -> String,
    currentBrand: Brand?,
    onBrandSelect: (String) -> Unit,
    openProductId: String?,
    onOpenProduct: (String?) -> Unit,
) {
    // Resolved once and used both as the row label and as the thumbnail label.
    val name = brand.name(lang)
    // On tap, RailTapRule first computes the next open product from the current open id and the
    // tapped brand, then the brand to select from the current brand id; the open-product update is
    // sent before the selection callback.
    BrandRailRow(
        name = name,
        subtitle = brandMetaLine(brand, railItems, t),
        selected = brand.id == currentBrand?.id,
        onClick = {
            onOpenProduct(RailTapRule.detailAfterTap(openProductId, brand.id))
            onBrandSelect(RailTapRule.selectionAfterTap(currentBrand?.id, brand.id))
        },
    ) {
        // The photo is looked up in railItems rather than products, so it also draws on products
        // passed only as railProducts.
        BrandPhotoThumb(brandPhotoUrl(brand.id, railItems), name)
    }
}
