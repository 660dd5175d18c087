package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.tabularNums
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.fallbackColorFor

/*
 * UI-23 브랜드 쇼케이스 조각들 — 브랜드 사이드바 한 줄 [BrandRailRow], Hero 배너,
 * 키오스크 톤 상품 카드, 브랜드 사진/보조줄 헬퍼.
 */

/**
 * 브랜드 사이드바 한 줄(아이콘노출식). 선택 = 연한 레드 바탕 + 레드 글씨, 나머지 = 본문색 글씨.
 * 이름/부제는 한 줄로 말줄임한다.
 */
@Composable
internal fun BrandRailRow(
    name: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
) {
    val c = NuruTheme.colors
    // The clip comes before background and clickable, so both the selected fill and the ripple
    // follow the rounded corners. heightIn comes before padding, so the 56dp minimum includes the
    // padding.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.brandRedSubtle else Color.Transparent)
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 38dp box clips whatever the leading slot draws to 9dp corners. The thumb helpers use
        // fillMaxSize, so they take the full 38dp.
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) { leading() }
        Column(Modifier.weight(1f)) {
            Text(
                name,
                color = if (selected) c.brandRed else c.textBody,
                fontSize = 14.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle adds no second line, so the row keeps its single-line
            // height within the 56dp minimum.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = if (selected) c.brandRed.copy(alpha = 0.75f) else c.textSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 브랜드 사진 썸네일. 사진이 없으면 이름 색 타일 위에 글자 머리글로 대신한다. */
@Composable
internal fun BrandPhotoThumb(url: String?, label: String) {
    // Blank URLs count as missing. showLabel is off because this function draws its own letter
    // tile. An empty label gives an empty take(1), so the tile has no letter.
    if (!url.isNullOrBlank()) {
        MediaImage(
            url = url,
            label = label,
            modifier = Modifier.fillMaxSize(),
            showLabel = false,
        )
    } else {
        Box(
            Modifier.fillMaxSize().background(fallbackColorFor(label)),
            contentAlignment = Alignment.Center,
        ) {
            Text(label.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

/** "전체" 칸 썸네일 — 선택되면 레드, 아니면 inkBar 바탕 위에 흰 아이콘. */
@Composable
internal fun BrandIconThumb(icon: ImageVector, selected: Boolean) {
    val c = NuruTheme.colors
    Box(
        Modifier.fillMaxSize().background(if (selected) c.brandRed else c.inkBar),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
    }
}

/**
 * Hero 배너 — 가로로 꽉 찬 118dp 높이 사진 + 좌측 어둠 그라데이션 위에 이름(22sp)과
 * 설명(13sp). 배너 아래에 1dp 그늘선을 둔다.
 */
@Composable
internal fun BrandHeroBanner(url: String?, name: String, caption: String?) {
    Box(
        Modifier.fillMaxWidth().height(118.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MediaImage(
            url = url,
            label = name,
            modifier = Modifier.fillMaxSize(),
            showLabel = false,
        )
        // Box children draw in order: photo first, then the scrim over it, then the text on top.
        // Moving the scrim after the Column would darken the text too.
        Box(Modifier.fillMaxSize().background(HeroScrim))
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 22.dp, end = 22.dp, bottom = 16.dp),
        ) {
            Text(
                name,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank caption is skipped, and the name alone sits at the bottom-left of the
            // banner.
            if (!caption.isNullOrBlank()) {
                Text(
                    caption,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // 하단 그늘선
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle),
    )
}

/** Hero 좌측 어둠 그라데이션 — 글자가 사진 위에서 읽히도록(72/18% 톤). */
private val HeroScrim = Brush.horizontalGradient(
    listOf(Color(0xFF111111).copy(alpha = 0.72f), Color(0xFF111111).copy(alpha = 0.18f)),
)

/**
 * 브랜드 카드 사진 URL — 같은 브랜드 상품 중 사진이 있는 첫 상품의 사진을 쓴다.
 * 없으면 null.
 */
internal fun brandPhotoUrl(brandId: String, products: List<CatalogProduct>): String? =
    products.firstOrNull { it.storeId == brandId && !it.imageUrl.isNullOrBlank() }?.imageUrl

/**
 * 브랜드 카드 보조줄. 주문을 받지 않는 브랜드는 영업 시작 시각(있으면 "영업 준비중 · %s부터")
 * 또는 마감 문구, 주문을 받는 브랜드는 그 브랜드의 상품 개수. 상품이 0개면 줄을 비운다(null).
 */
internal fun brandMetaLine(
    brand: Brand,
    products: List<CatalogProduct>,
    t: (String, String) -> String,
): String? {
    // A brand that is not accepting orders returns here whatever its product count, so it never
    // shows the count line.
    if (!brand.acceptingOrders) {
        val opensAt = brand.opensAt
        return if (opensAt != null) {
            t("kiosk.food.preparing", "영업 준비중 · %s부터").format(opensAt)
        } else {
            t("kiosk.ui23.brandClosed", "지금은 주문을 받지 않아요")
        }
    }
    // The count covers only products whose storeId matches this brand. For example, 3 matches give
    // "상품 3개", and 0 matches give null, which leaves the line empty.
    val count = products.count { it.storeId == brand.id }
    return if (count > 0) t("kiosk.ui23.brandCount", "상품 %d개").format(count) else null
}

/**
 * 키오스크 톤 상품 카드 — 1:1 사진 아래 이름(최대 2줄 말줄임)·한줄설명·가격줄.
 * [enabled]가 아니면 흐리게 그리고 누를 수 없다. [content]는 사진 위에 얹힌다.
 */
@Composable
internal fun Ui23ProductCard(
    product: CatalogProduct,
    lang: String,
    enabled: Boolean,
    onOpen: () -> Unit,
    t: (String, String) -> String,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val cardShape = RoundedCornerShape(20.dp)
    // The alpha comes after border and background in the chain, so the card frame stays fully
    // opaque and only the photo and text fade to 45%. clickable(enabled = false) makes the
    // disabled card ignore taps.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .border(1.dp, NuruTheme.colors.borderSubtle, cardShape)
            .background(NuruTheme.colors.surfaceCard)
            .clickable(enabled = enabled, onClick = onOpen)
            .alpha(if (enabled) 1f else 0.45f),
    ) {
        // The square box sets the photo height from the card width. content() is drawn after the
        // image, so it lies on top of it.
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            MediaImage(
                url = product.imageUrl,
                label = product.name(lang),
                modifier = Modifier.fillMaxSize(),
            )
            content()
        }
        Column(
            Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 14.dp),
        ) {
            val name = product.name(lang)
            Text(
                name,
                color = NuruTheme.colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // 현재 언어 설명이 없으면 한국어 설명으로 대신한다.
            val description = product.shortDescriptionI18n[lang] ?: product.shortDescriptionI18n["ko"]
            if (!description.isNullOrBlank()) {
                Text(
                    description,
                    modifier = Modifier.padding(top = 3.dp),
                    color = NuruTheme.colors.textSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box(Modifier.padding(top = 9.dp), contentAlignment = Alignment.TopStart) {
                CardPriceLine(product, t)
            }
        }
    }
}

/**
 * 카드 가격 줄 — sellPrice(큰 빨강) + 정가가 더 높으면 originalPrice(취소선)와 할인 배지.
 */
@Composable
internal fun CardPriceLine(product: CatalogProduct, t: (String, String) -> String) {
    val sellPrice = product.sellPrice
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            PriceFormat.won(sellPrice, t),
            color = NuruTheme.colors.brandRed,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge.tabularNums(),
            maxLines = 1,
        )
        val original = product.originalPrice
        // The struck-through price shows only when the original price is strictly higher. A null
        // or equal original leaves just the sell price.
        if (original != null && original > sellPrice) {
            Text(
                PriceFormat.won(original, t),
                color = NuruTheme.colors.textSecondary,
                fontSize = 12.5.sp,
                textDecoration = TextDecoration.LineThrough,
                style = MaterialTheme.typography.bodyMedium.tabularNums(),
                maxLines = 1,
            )
            // 할인율이 나오면 할인 배지를 붙인다.
            val pct = Ui23Rules.discountPercent(sellPrice, original)
            // The badge is added only when discountPercent returns a value, so a higher original
            // price can still appear without a badge.
            if (pct != null) DiscountTag(pct)
        }
    }
}
