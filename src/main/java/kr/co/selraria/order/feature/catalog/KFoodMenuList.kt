/*
 * Renders a one-column scrolling list of catalog cells (store banners, category titles and product
 * cards) and supplies the helpers that feed it. KFoodMenuList sends each CatalogCell to
 * KFoodStoreBanner, KFoodSectionTitle or KFoodMenuRow, and looks up brand, image, closed state and
 * cart lines from maps keyed by store id or product id. Cart state flows in through cartByProduct.
 * Quantity changes flow back out only as a line key plus a delta through onLineQuantityChange.
 * Closed stores are drawn through closedDim, which uses the shared grayPaint. brandStatusText
 * builds a banner's status line, and storeImagesOf builds the store-image map the list reads.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.StockPresentation
import kr.co.selraria.order.core.design.tabularNums
import kr.co.selraria.order.core.design.component.FallbackTile
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.feature.cart.CartItem

/** 닫힌 매장 로고를 흑백으로 그릴 때 쓰는 채도 0 페인트(한 번만 생성). */
private val grayPaint: Paint by lazy {
  // A colour matrix with saturation 0 strips all hue, so anything drawn through this paint comes
  // out grey. Every closedDim call shares this one instance, and `lazy` builds it on first use.
  Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) }
}

/** 단일 책임: K-Food 와이드 리스트 상품 열 1개를 렌더한다(매장 배너 / 분류 헤더 / 메뉴 카드). */
@Composable
fun KFoodMenuList(
  cells: List<CatalogCell>,
  gridState: LazyGridState,
  closedStoreIds: Set<String>,
  brandById: Map<String, Brand>,
  storeImages: Map<String, String>,
  cartByProduct: Map<String, List<CartItem>>,
  lang: String,
  onProductClick: (CatalogProduct) -> Unit,
  onLineQuantityChange: (String, Int) -> Unit,
  t: (String, String) -> String,
  modifier: Modifier = Modifier,
  onQuickAdd: ((CatalogProduct) -> Unit)? = null,
  isProductLocked: (CatalogProduct) -> Boolean = { false },
  isProductHidden: (CatalogProduct) -> Boolean = { false },
  /** 매장 이미지 경로를 표시용 URL 로 해석한다. */
  resolveImage: (String) -> String = { it },
  /** 메뉴 카드에 19 표시를 붙일 상품인지. 기본은 성인전용 플래그. */
  isAdult: (CatalogProduct) -> Boolean = { it.adultOnly },
  /** 매장 id → 운영 상태 문구가 없을 때 배너에 대신 보일 보조줄. */
  metaLine: (String) -> String? = { null },
) {
  // Fixed(1) gives a single full-width column. The caller owns gridState, so it can scroll to or
  // restore a position in the list.
  LazyVerticalGrid(
    columns = GridCells.Fixed(1),
    modifier = modifier.fillMaxSize(),
    state = gridState,
    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(11.dp),
  ) {
    // Every key must be unique across the whole list, because the lazy grid throws on duplicate
    // keys. For the same reason, the same product id or category id must not appear in two cells.
    items(
      cells,
      key = { cell ->
        when (cell) {
          // 셀 종류별 접두어로 매장/분류/상품 key 충돌을 막는다.
          is CatalogCell.StoreHeader -> "s:${cell.store.storeId}"
          is CatalogCell.Header -> "h:${cell.categoryId}"
          is CatalogCell.Item -> cell.product.id
        }
      },
    ) { cell ->
      when (cell) {
        is CatalogCell.StoreHeader -> {
          // The orphan group is never shown as closed, even if its key is in closedStoreIds. It
          // also never receives a brand, so its banner status can only come from metaLine.
          val closed = cell.store.storeId != CatalogStoreGroup.ORPHAN_STORE_KEY &&
            cell.store.storeId in closedStoreIds
          KFoodStoreBanner(
            brief = cell.store,
            brand = if (cell.store.storeId == CatalogStoreGroup.ORPHAN_STORE_KEY) null else brandById[cell.store.storeId],
            imageUrl = storeImages[cell.store.storeId]?.let(resolveImage),
            closed = closed,
            extra = if (closed) t("common.closed", "영업 마감") else null,
            t = t,
            fallbackStatus = metaLine(cell.store.storeId),
          )
        }
        is CatalogCell.Header -> {
          // A category title placed directly after a store banner gets the tighter top padding.
          // For cells [StoreHeader, Header, Item, Header], the first title is compact and the
          // second is not. indexOf scans the list from the start each time a header is composed.
          KFoodSectionTitle(
            title = cell.title,
            compact = cells.getOrNull(cells.indexOf(cell) - 1) is CatalogCell.StoreHeader,
          )
        }
        is CatalogCell.Item -> {
          // Products of closed stores are rendered with stock tracking off. The managed badge
          // appears only when the brand exists and managesStock is true. A null onQuickAdd stays
          // null, so the card shows no add button. Otherwise it is wrapped so the button adds this
          // cell's product. A hidden product is treated the same as a locked one.
          KFoodMenuRow(
            product = cell.product,
            trackStock = cell.product.storeId !in closedStoreIds,
            showManagedBadge = brandById[cell.product.storeId]?.managesStock == true,
            cartItems = cartByProduct[cell.product.id].orEmpty(),
            t = t,
            lang = lang,
            onClick = { onProductClick(cell.product) },
            onQuickAdd = onQuickAdd?.let { quickAdd -> { quickAdd(cell.product) } },
            adultMark = isAdult(cell.product),
            adultLocked = isProductHidden(cell.product) || isProductLocked(cell.product),
            onLineQuantityChange = onLineQuantityChange,
          )
        }
      }
    }
  }
}

/** 단일 책임: 매장 배너 1개(이미지 + 매장명 + 운영상태 + 원산지). */
@Composable
internal fun KFoodStoreBanner(
  brief: StoreBrief,
  brand: Brand?,
  imageUrl: String?,
  closed: Boolean,
  extra: String?,
  t: (String, String) -> String,
  fallbackStatus: String? = null,
) {
  // Closed banners drop the 18dp top gap that open banners keep.
  Column(modifier = Modifier.fillMaxWidth().padding(top = if (closed) 0.dp else 18.dp)) {
    Box(
      modifier = Modifier.fillMaxWidth().height(118.dp).clip(RoundedCornerShape(16.dp))
        .background(NuruTheme.colors.surfacePage),
    ) {
      if (imageUrl != null) {
        // Whether a photo or a fallback tile is shown, a closed store's background is greyed and
        // darkened by closedDim.
        MediaImage(url = imageUrl, label = brief.name, modifier = Modifier.fillMaxSize().then(if (closed) Modifier.closedDim() else Modifier), contentScale = ContentScale.Crop, false)
      } else {
        FallbackTile(label = brief.name, modifier = Modifier.fillMaxSize().then(if (closed) Modifier.closedDim() else Modifier), false)
      }
      // The gradient is more opaque at the start edge than at the end. This keeps the white name
      // and status text, anchored bottom-start, readable over any photo.
      Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xB8111111), Color(0x2E111111)))))
      Column(Modifier.align(Alignment.BottomStart).padding(start = 22.dp, end = 22.dp, bottom = 16.dp)) {
        Text(brief.name, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The brand's own status wins. If there is no brand, or brandStatusText returns null, the
        // caller's fallback line is used. A null or blank result shows no second line at all.
        val statusText = brand?.let { brandStatusText(it, t) } ?: fallbackStatus
        if (!statusText.isNullOrBlank()) {
          Text(statusText, fontSize = 13.sp, color = Color.White.copy(alpha = 0.9f), maxLines = 1, modifier = Modifier.padding(top = 4.dp))
        }
      }
    }
    // 매장 정보에 등록된 원산지 문구를 배너 아래에 표시한다.
    brief.originNotice?.takeIf { it.isNotBlank() }?.let { origin ->
      Text(
        "${t("kiosk.catalog.bf55a6b2", "원산지")} · $origin",
        fontSize = 12.sp,
        lineHeight = 17.sp,
        color = NuruTheme.colors.textSecondary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
      )
    }
  }
}

/** 단일 책임: 분류 섹션 제목. */
@Composable
internal fun KFoodSectionTitle(title: String, compact: Boolean) {
  Text(
    title,
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold,
    color = NuruTheme.colors.textPrimary,
    modifier = Modifier.padding(start = 4.dp, top = if (compact) 2.dp else 8.dp),
  )
}

/** 단일 책임: 메뉴 카드 1줄(사진 + 설명 + 가격 + 담기). 장바구니에 담긴 단일 라인은 수량 스테퍼로 즉시 조절한다. */
@Composable
internal fun KFoodMenuRow(
  product: CatalogProduct,
  trackStock: Boolean,
  showManagedBadge: Boolean = false,
  cartItems: List<CartItem>,
  lang: String,
  t: (String, String) -> String,
  onClick: () -> Unit,
  onQuickAdd: (() -> Unit)?,
  onLineQuantityChange: (String, Int) -> Unit,
  adultMark: Boolean = false,
  adultLocked: Boolean = false,
) {
  // display folds status, stock and the tracking flag into one state. `available` then gates the
  // card's click, its fading and both add controls. A null badge means no badge is drawn.
  val display = StockPresentation.of(product.status, product.currentStock, trackStock)
  val available = StockPresentation.canAddToCart(display)
  val badge = StockPresentation.managedBadge(display, product.currentStock, showManagedBadge, lang, t)
  val hasCartItems = cartItems.isNotEmpty()
  val rowShape = RoundedCornerShape(14.dp)
  // Order matters in this chain. clip comes first so the border, tint and ripple follow the
  // rounded shape. alpha sits after border and background, so an unavailable card fades its
  // content while its frame stays fully opaque. The padding comes last, so it lies inside the
  // tappable, tinted area.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(rowShape)
      .then(
        // 장바구니에 담긴 카드는 브랜드 레드 테두리 + 연한 레드 틴트로 즉시 인지된다.
        if (hasCartItems) {
          Modifier
            .border(2.dp, NuruTheme.colors.brandRed, rowShape)
            .background(NuruTheme.colors.brandRedSubtle)
        } else {
          Modifier
            .border(1.dp, NuruTheme.colors.borderSubtle, rowShape)
            .background(NuruTheme.colors.surfaceCard)
        },
      )
      .clickable(enabled = available, onClick = onClick)
      .alpha(if (available) 1f else 0.4f)
      .padding(11.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    Box(
      modifier = Modifier.size(136.dp).clip(RoundedCornerShape(11.dp))
        .background(NuruTheme.colors.surfacePage),
    ) {
      // A locked or hidden adult product never loads its plain image here. The lock view takes the
      // image's place, while the stock badge and 19 mark still draw on top.
      if (adultLocked) {
        AdultLockedImage(
          imageUrl = product.imageUrl,
          lang = lang,
          modifier = Modifier.fillMaxSize(),
        )
      } else {
        MediaImage(url = product.imageUrl, label = product.name(lang), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
      }
      if (badge != null) {
        Box(
          modifier = Modifier
            .align(Alignment.TopStart)
            .padding(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(NuruTheme.colors.inkBar)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
          Text(badge, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = NuruTheme.colors.textOnBrand)
        }
      }
      if (adultMark) {
        AdultMark(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
      }
    }
    // The description falls back to the Korean text when the current language has none. If both
    // are missing or blank, the line is omitted.
    Column(modifier = Modifier.weight(1f)) {
      Text(product.name(lang), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = NuruTheme.colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // 현재 언어 설명이 없으면 한국어 설명으로 대신한다.
      (product.shortDescriptionI18n[lang] ?: product.shortDescriptionI18n["ko"])?.takeIf { it.isNotBlank() }?.let { desc ->
        Text(desc, fontSize = 13.sp, color = NuruTheme.colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
      }
    }
    Text(
      PriceFormat.won(product.sellPrice, t),
      fontWeight = FontWeight.ExtraBold,
      color = NuruTheme.colors.textPrimary,
      maxLines = 1,
      style = MaterialTheme.typography.titleLarge.tabularNums(),
    )
    // The stepper appears only when the product has exactly one cart line. With zero lines, or
    // with two or more (which one to step would be ambiguous), singleOrNull gives null and the
    // card falls through to the quick-add branch.
    val cartItem = cartItems.singleOrNull()
    if (cartItem != null && available) {
      // A null maxQuantity means there is no cap. With quantity 3 and maxQuantity 3, atMax is true
      // and the plus button is disabled. The minus button is never disabled, so it is up to the
      // callback to decide what happens when a line drops to zero.
      val atMax = cartItem.maxQuantity?.let { cartItem.quantity >= it } == true
      Row(
        modifier = Modifier
          .height(44.dp)
          .clip(RoundedCornerShape(10.dp))
          .background(NuruTheme.colors.surfaceCard)
          .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // Changes are sent as deltas of -1 or +1 keyed by the cart line, not by the product. The
        // same product can own several lines.
        StepButton(
          vector = NuruIcons.Remove,
          contentDescription = t("kiosk.cart.decrease", "빼기"),
          color = NuruTheme.colors.brandRed,
          enabled = true,
          onClick = { onLineQuantityChange(cartItem.lineKey, -1) },
        )
        Text(
          cartItem.quantity.toString(),
          modifier = Modifier.widthIn(min = 22.dp),
          color = NuruTheme.colors.brandRed,
          fontWeight = FontWeight.ExtraBold,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.titleMedium.tabularNums(),
        )
        StepButton(
          vector = NuruIcons.Add,
          contentDescription = t("kiosk.cart.increase", "더하기"),
          color = NuruTheme.colors.brandRed,
          enabled = !atMax,
          onClick = { onLineQuantityChange(cartItem.lineKey, 1) },
        )
      }
    } else if (onQuickAdd != null && available) {
      // The quick-add button is reached only when there is no single cart line, the caller passed
      // onQuickAdd, and the product is available. A product with two or more cart lines and no
      // onQuickAdd shows neither control.
      Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, NuruTheme.colors.textPrimary, RoundedCornerShape(10.dp)).background(NuruTheme.colors.surfaceCard).clickable(onClick = onQuickAdd),
        contentAlignment = Alignment.Center,
      ) {
        Icon(NuruIcons.Add, contentDescription = t("kiosk.ui23.quickAdd", "담기"), modifier = Modifier.size(20.dp), tint = NuruTheme.colors.textPrimary)
      }
    }
  }
}

/**
 * A 36dp tappable icon used by the quantity stepper. When disabled it ignores taps and fades to
 * 35% opacity.
 */
@Composable
private fun StepButton(
  vector: ImageVector,
  contentDescription: String,
  color: Color,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  // clickable comes before alpha, so the ripple is faded together with the icon when disabled.
  Box(
    modifier = Modifier
      .size(36.dp)
      .clip(RoundedCornerShape(8.dp))
      .clickable(enabled = enabled, onClick = onClick)
      .alpha(if (enabled) 1f else 0.35f),
    contentAlignment = Alignment.Center,
  ) {
    Icon(vector, contentDescription = contentDescription, modifier = Modifier.size(18.dp), tint = color)
  }
}

/** 단일 책임: 브랜드 썸네일(이미지가 없으면 이름 첫 글자 타일). */
@Composable
fun KFoodBrandThumb(name: String, imageUrl: String?, closed: Boolean = false) {
  // closedDim is applied to the whole box, so both the photo and the fallback tile with its letter
  // are greyed for a closed brand.
  Box(
    Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)).then(if (closed) Modifier.closedDim() else Modifier),
    contentAlignment = Alignment.Center,
  ) {
    if (imageUrl != null) {
      MediaImage(url = imageUrl, label = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, false)
    } else {
      FallbackTile(label = name, modifier = Modifier.fillMaxSize(), false)
      // The name's first character is drawn over the fallback tile. An empty name yields an empty
      // Text.
      Text(name.take(1), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
  }
}

/** 단일 책임: 닫힌 매장 로고를 단색 그레이 + 어둡게 처리한다. */
fun Modifier.closedDim(): Modifier = this.drawWithContent {
  // The content is drawn into an offscreen layer the size of this element. On restore, that layer
  // is composited through grayPaint, which desaturates it.
  drawContext.canvas.saveLayer(Rect(Offset.Zero, size), grayPaint)
  drawContent()
  drawContext.canvas.restore()
  // The 45% black rectangle is drawn after restore, on top of the grey result, to darken it.
  drawRect(Color.Black.copy(alpha = 0.45f))
}

/**
 * The checks run in priority order and the first match wins. For example, a brand not accepting
 * orders with opensAt "11:00" gets the preparing text with that time. closingSoonAt and
 * prepMinutes are only considered while the brand is accepting orders. Translated strings must
 * keep the same %s or %d placeholder, or format fails.
 */
fun brandStatusText(brand: Brand, t: (String, String) -> String): String? =
  when {
    !brand.acceptingOrders && brand.opensAt != null ->
      t("kiosk.food.preparing", "영업 준비중 · %s부터").format(brand.opensAt)
    !brand.acceptingOrders ->
      t("kiosk.food.closed", "주문 마감")
    brand.closingSoonAt != null ->
      t("kiosk.food.closingSoon", "오늘 %s 주문 마감").format(brand.closingSoonAt)
    brand.prepMinutes != null ->
      t("kiosk.food.avgMinutes", "평균 %d분").format(brand.prepMinutes)
    else -> null
  }

/** 단일 책임: 상품 목록에서 매장별 대표 이미지(첫 non-blank imageUrl)를 결정한다. */
fun storeImagesOf(products: List<CatalogProduct>): Map<String, String> {
  // The LinkedHashMap keeps stores in the order they first appear with an image. For each store,
  // the first non-blank URL wins. For example, products (store1, ""), (store1, "b.jpg") and
  // (store1, "c.jpg") map store1 to "b.jpg". A store whose products all lack images gets no entry.
  val out = LinkedHashMap<String, String>()
  for (p in products) {
    val url = p.imageUrl?.takeIf { it.isNotBlank() } ?: continue
    if (!out.containsKey(p.storeId)) out[p.storeId] = url
  }
  return out
}
