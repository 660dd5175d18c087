/*
 * Builds a full-page menu frame: a header row sits above a row of three parts, which are a left
 * rail slot, a weighted center content slot and a right cart area. ProductShell owns the only
 * local state, whether the cart is expanded, and switches between CartRail and CartHandle based on
 * it. Both views read from the same ProductShellCart. Fixed labels are looked up through the
 * caller's t(key, fallback), and prices go through PriceFormat.won with the same t.
 * QuantityControl and its StepperButton form a separate stepper for callers and share only the
 * theme colors with the shell.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import kr.co.selraria.order.R
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.tabularNums

/**
 * 메뉴판 풀페이지 "쉘" 공용 컴포넌트.
 *
 * 구성:
 * - 상단 헤더(72dp): 워드마크 로고 · 구분선 · `← 전체` pill · 상점 칩 · 배달비 pill. 닫기 X 없음.
 * - 좌측 카테고리 레일: 카드 안의 [rail] 슬롯.
 * - 가운데 메뉴 그리드: [content] 슬롯.
 * - 우측 장바구니 **레일** ↔ [CartHandle] 접기 토글(장바구니 0개일 때는 안내 레일).
 *
 * 탭/좌석/카테고리의 비즈니스 로직은 호출부 [rail]/[content] 에 있고, 이 쉘은 프레임·레이아웃과
 * 장바구니 레일만 담당한다.
 */

private val SHELL_SIDE_GAP = 28.dp
/**
 * The category rail, CartHandle and CartRail all use the same top and bottom gaps, so the three
 * panels line up vertically. SHELL_SIDE_GAP is also the header's horizontal padding, so the
 * panels' outer edges line up with the header contents.
 */
private val SHELL_TOP_GAP = 16.dp
private val SHELL_BOTTOM_GAP = 18.dp
/**
 * Every panel uses this radius for both clip and border, so the outline follows the clipped
 * corners.
 */
private val SHELL_PANEL_RADIUS = 24.dp
private val SHELL_HEADER_HEIGHT = 72.dp

/**
 * 메뉴판 풀페이지 기본 셸 (3-패널).
 * - 전체 = 카드 배경, 카테고리 레일 = 페이지 배경 패널, 장바구니 = 카드 배경 패널.
 * - 좌: 카테고리 레일(슬롯), 중: 그리드(슬롯).
 * - 우: 장바구니 + 총액 + 주문하기, 최소화 가능.
 * - 헤더 우측: 배달비 pill.
 */
@Composable
fun ProductShell(
    header: ProductShellHeader,
    rail: @Composable ColumnScope.() -> Unit,
    content: @Composable () -> Unit,
    cart: ProductShellCart,
    t: (String, String) -> String,
    modifier: Modifier = Modifier,
    /** 카테고리 레일 폭. */
    railWidth: Dp = 186.dp,
) {
    // 장바구니가 비어 있으면 기본 접힘, 담기면 펼친다. 비어 있음 여부가 바뀔 때만 자동 추종
    // (그 사이 사용자가 토글한 상태는 유지).
    val cartOpen = remember { mutableStateOf(!cart.isEmpty) }
    // The effect is keyed on emptiness, so it restarts only when the cart flips between empty and
    // non-empty. Removing the last item forces the cart closed, and adding the first item opens
    // it. A count change from 2 to 3 does not restart it, so a collapse the user made stays. The
    // remember initializer already gives the first frame the right value.
    LaunchedEffect(cart.isEmpty) { cartOpen.value = !cart.isEmpty }

    // The column has two parts: the header, which emits its row plus a 1dp divider, and then the
    // panel row below it.
    Column(modifier.fillMaxSize().background(NuruTheme.colors.surfaceCard)) {
        ShellHeader(header = header, t = t)
        // Weight 1f gives the panel row whatever height is left below the 72dp header and its
        // divider.
        Row(Modifier.weight(1f)) {
            // 좌: 카테고리 — 카드 배경 위에 페이지 배경 패널로 떠 있는 레일.
            Column(
                Modifier
                    .padding(start = SHELL_SIDE_GAP, top = SHELL_TOP_GAP, bottom = SHELL_BOTTOM_GAP)
                    .width(railWidth)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(SHELL_PANEL_RADIUS))
                    .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(SHELL_PANEL_RADIUS))
                    .background(NuruTheme.colors.surfacePage)
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) { rail() }
            // 중: 메뉴 그리드 영역
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
            // 우: 장바구니 — 접힌 핸들 ↔ 펼친 레일.
            if (cartOpen.value) {
                // Collapsing only flips local state. The emptiness effect can reopen the cart
                // later, but only when emptiness changes.
                CartRail(cart = cart, t = t, onCollapse = { cartOpen.value = false })
            } else {
                // The handle receives only the count, so it cannot reach checkout or clear
                // actions.
                CartHandle(count = cart.count, t = t, onOpen = { cartOpen.value = true })
            }
        }
    }
}

/**
 * 접힌 장바구니 핸들 — 장바구니 아이콘과 담긴 개수 배지를 보여 주고, 클릭하면 [CartRail]로 펼친다.
 */
@Composable
private fun CartHandle(count: Int, t: (String, String) -> String, onOpen: () -> Unit) {
    // Padding comes before width, so 64dp is the visible panel width and the gap stays outside the
    // clip, border and click area. Start is 0 because the center content already sits to its left,
    // and the end gap mirrors the rail's start gap.
    Column(
        Modifier
            .padding(start = 0.dp, top = SHELL_TOP_GAP, end = SHELL_SIDE_GAP, bottom = SHELL_BOTTOM_GAP)
            .width(64.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(SHELL_PANEL_RADIUS))
            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(SHELL_PANEL_RADIUS))
            .background(NuruTheme.colors.surfaceCard)
            .clickable(onClick = onOpen),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This description is the only text label the collapsed handle exposes.
        Icon(
            NuruIcons.Cart,
            contentDescription = t("kiosk.order.cart", "장바구니"),
            tint = NuruTheme.colors.textPrimary,
            modifier = Modifier
                .padding(top = 18.dp)
                .size(24.dp),
        )
        // The badge appears only for positive counts. At zero or below, the handle shows just the
        // icon.
        if (count > 0) {
            // Modifier order makes a pill: the outer padding spaces it from the icon, then clip
            // and background, and the inner padding sits around the number.
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .clip(CircleShape)
                    .background(NuruTheme.colors.brandRed)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    count.toString(),
                    color = NuruTheme.colors.textOnBrand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Emits two siblings into ProductShell's Column: the 72dp header row and then a full-width 1dp
 * divider beneath it.
 */
@Composable
private fun ShellHeader(
    header: ProductShellHeader,
    t: (String, String) -> String,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(SHELL_HEADER_HEIGHT)
            .padding(horizontal = SHELL_SIDE_GAP),
    ) {
        // 워드마크 로고 (테마에 따라 다크/라이트)
        val logoRes = if (NuruTheme.colors.isDark) R.drawable.logo_wordmark_dark else R.drawable.logo_wordmark_light
        // Both the logo and the back pill call header.onBack, so either one leaves the shell.
        Image(
            painter = painterResource(id = logoRes),
            contentDescription = "모아오더",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .height(22.dp)
                .clickable(onClick = header.onBack),
        )
        // A 1dp vertical separator. Its padding is applied before width, which gives 14dp of space
        // on each side.
        Box(Modifier.padding(horizontal = 14.dp).width(1.dp).height(20.dp).background(NuruTheme.colors.borderSubtle))

        // Clickable comes after clip, so the ripple stays rounded. The inner padding comes after
        // clickable, so the whole pill, padding included, responds to taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier
                .height(40.dp)
                .clip(CircleShape)
                .border(1.dp, NuruTheme.colors.borderSubtle, CircleShape)
                .background(NuruTheme.colors.surfaceCard)
                .clickable(onClick = header.onBack)
                .padding(start = 11.dp, end = 14.dp),
        ) {
            Icon(NuruIcons.Back, contentDescription = null, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(18.dp))
            Text(text = t("kiosk.common.backToHub", "전체"), color = NuruTheme.colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        // 상점 칩 — 매장 썸네일/아이콘 + 이름 + meta + accent
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(start = 14.dp),
        ) {
            // Children stack in order: photo, dark scrim, then icon. The icon is always drawn, and
            // the scrim keeps the white icon readable over a photo.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NuruTheme.colors.inkBar),
                contentAlignment = Alignment.Center,
            ) {
                // A null, empty or whitespace-only URL skips the photo and scrim, leaving the
                // plain inkBar tile behind the icon.
                if (!header.thumbnailUrl.isNullOrBlank()) {
                    MediaImage(url = header.thumbnailUrl, label = header.title, modifier = Modifier.fillMaxSize())
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.42f)))
                }
                // A null header.icon falls back to the store icon.
                Icon(imageVector = header.icon ?: NuruIcons.Store, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
            }
            Text(text = header.title, color = NuruTheme.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.03f).em, maxLines = 1)
            // Meta and accent are each skipped when null or blank, so the chip shrinks to just the
            // tile and title.
            header.meta?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = NuruTheme.colors.textSecondary, fontSize = 13.sp, maxLines = 1)
            }
            header.accent?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = NuruTheme.colors.brandRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }

        // This empty weighted box takes all spare width, which pushes the delivery pill to the
        // right edge.
        Box(Modifier.weight(1f))

        // 우측 — 배달비 pill.
        header.deliveryFee?.let { fee ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                modifier = Modifier
                    .height(36.dp)
                    .clip(CircleShape)
                    .background(NuruTheme.colors.surfacePage)
                    .padding(horizontal = 13.dp),
            ) {
                Icon(NuruIcons.Delivery, contentDescription = null, tint = NuruTheme.colors.brandRed, modifier = Modifier.size(16.dp))
                // A null fee hides the pill entirely. A fee of 0 or below shows the free label. A
                // positive fee such as 3000 is formatted by PriceFormat.won and substituted into
                // the translated template, which is expected to carry one %s like its fallback.
                Text(
                    text = if (fee > 0L) String.format(t("kiosk.cart.deliveryFeeLabel", "배달비 %s"), PriceFormat.won(fee, t)) else t("kiosk.cart.deliveryFree", "배달비 무료"),
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    // This sits outside the Row, so it spans the full width below the header, past the side
    // padding.
    Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))
}

/**
 * A 302dp panel stacked as header strip, divider, optional subtitle, weighted item area, divider
 * and summary. The weighted area keeps the summary pinned to the bottom whether the list is short,
 * long or empty.
 */
@Composable
private fun CartRail(
    cart: ProductShellCart,
    t: (String, String) -> String,
    onCollapse: () -> Unit,
) {
    // 카드: 헤더스트립(카트타이틀+접기버튼) → 구분선 → [subtitle 선택] → 아이템 리스트 → 구분선 → 요약/주문버튼
    Column(
        Modifier
            .padding(start = 0.dp, top = SHELL_TOP_GAP, end = SHELL_SIDE_GAP, bottom = SHELL_BOTTOM_GAP)
            .width(302.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(SHELL_PANEL_RADIUS))
            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(SHELL_PANEL_RADIUS))
            .background(NuruTheme.colors.surfaceCard),
    ) {
        // 헤더 스트립: 아이콘+카트+카운트  …  비우기 · 접기
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Icon(NuruIcons.Cart, contentDescription = null, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(18.dp))
                Text(text = t("kiosk.order.cart", "장바구니"), color = NuruTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // Same badge style as CartHandle, so the count looks the same in both states.
                if (cart.count > 0) {
                    Box(Modifier.clip(CircleShape).background(NuruTheme.colors.brandRed).padding(horizontal = 7.dp, vertical = 2.dp)) {
                        Text(cart.count.toString(), color = NuruTheme.colors.textOnBrand, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Clear appears only when the caller supplies onClear and the cart has items.
                // Collapse always appears, even for an empty cart.
                if (cart.onClear != null && !cart.isEmpty) {
                    Text(
                        text = t("kiosk.cart.clear", "비우기"),
                        color = NuruTheme.colors.textSecondary,
                        fontSize = 12.5.sp,
                        modifier = Modifier.clickable(onClick = cart.onClear),
                    )
                }
                Text(
                    text = t("kiosk.cart.collapse", "접기"),
                    color = NuruTheme.colors.textSecondary,
                    fontSize = 12.5.sp,
                    modifier = Modifier.clickable(onClick = onCollapse),
                )
            }
        }

        // 구분선 (헤더 ↔ 아이템)
        Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))

        // subtitle (선택)
        cart.subtitle?.takeIf { it.isNotBlank() }?.let {
            // A null or blank subtitle adds no row, so the item area starts right after the
            // divider.
            Text(
                text = it,
                color = NuruTheme.colors.textSecondary,
                fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }

        // 아이템 리스트 — weight 로 요약을 바닥으로 민다
        if (cart.isEmpty) {
            // The empty message takes the same weight as the list would, so the summary does not
            // jump when the cart empties.
            Column(Modifier.weight(1f).fillMaxWidth().padding(26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = t("kiosk.cart.empty", "담긴 상품이 없습니다"), color = NuruTheme.colors.textDisabled, fontSize = 13.sp, textAlign = TextAlign.Center)
                Text(text = t("kiosk.cart.emptyHint", "＋ 를 눌러 담아보세요"), color = NuruTheme.colors.textDisabled, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
            }
        } else {
            // With weight 1f the list scrolls inside the remaining height instead of pushing the
            // summary off-screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Line keys must be unique within cart.lines, because LazyColumn rejects duplicate
                // keys. The keys also keep each row's state attached to its line when lines are
                // reordered or removed.
                items(cart.lines, key = { it.key }) { line -> CartRailItemContent(line, t) }
            }
        }

        // 구분선 (아이템 ↔ 요약)
        Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))

        // 요약 + 주문하기 버튼 — surfacePage 배경
        Column(
            Modifier
                .fillMaxWidth()
                .background(NuruTheme.colors.surfacePage)
                .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 18.dp),
        ) {
            // The items total always shows, even at zero. The grand total is read from cart.total
            // rather than summed here, so the caller decides what it includes.
            SummaryRow(label = t("kiosk.cart.itemsTotal", "상품 합계"), value = PriceFormat.won(cart.itemsTotal, t))
            // The delivery row appears only for a positive fee. For example, itemsTotal 12000 with
            // deliveryFee 3000 shows three rows, and a fee of 0 or null shows two.
            if (cart.deliveryFee != null && cart.deliveryFee > 0L) {
                SummaryRow(label = t("kiosk.cart.deliveryFee", "배달비"), value = PriceFormat.won(cart.deliveryFee, t))
            }
            SummaryRow(label = t("kiosk.cart.total", "합계"), value = PriceFormat.won(cart.total, t), emphasized = true)
            // Checkout is disabled while the cart is empty, and the caller's onCheckout runs only
            // when it is enabled.
            PrimaryCta(
                text = t("kiosk.ui23.order", "주문하기"),
                onClick = cart.onCheckout,
                enabled = !cart.isEmpty,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String, emphasized: Boolean = false) {
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
    ) {
        Text(text = label, color = if (emphasized) NuruTheme.colors.textPrimary else NuruTheme.colors.textSecondary, fontSize = if (emphasized) 15.sp else 12.5.sp, fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal)
        // The value's base style is titleLarge when emphasized and bodyMedium otherwise, passed
        // through tabularNums before use.
        Text(text = value, color = if (emphasized) NuruTheme.colors.textPrimary else NuruTheme.colors.textSecondary, fontWeight = if (emphasized) FontWeight.ExtraBold else FontWeight.Normal, style = (if (emphasized) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium).tabularNums())
    }
}

/**
 * 수량 컨트롤 — 2-상태.
 * - count <= 0: 카드 배경 + 1dp 테두리(활성 textPrimary, 비활성 borderSubtle)의 Add 버튼.
 * - count >= 1: `brandRedSubtle` pill 위 − / 숫자(brandRedOnSurface) / +(brandRed).
 *
 * [max] 가 주어지면 그 수량에서 + 비활성, 주어지지 않으면 무제한.
 */
@Composable
fun QuantityControl(
    count: Int,
    enabled: Boolean,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    modifier: Modifier = Modifier,
    max: Int? = null,
) {
    // Increase requires enabled and, if max is given, count below max. With max 3, count 2 allows
    // increase and count 3 does not. With max null only enabled matters, and max 0 disables the
    // Add box outright.
    val canIncrease = enabled && (max == null || count < max)
    // A count of zero or below shows a single Add box. Once onIncrease raises the count to 1, the
    // next composition switches to the stepper pill.
    if (count <= 0) {
        val borderColor = if (canIncrease) NuruTheme.colors.textPrimary else NuruTheme.colors.borderSubtle
        // Clickability, border color and icon tint all follow canIncrease, so a disabled Add box
        // both ignores taps and looks dimmed.
        Box(
            modifier = modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .background(NuruTheme.colors.surfaceCard)
                .clickable(enabled = canIncrease, onClick = onIncrease),
            contentAlignment = Alignment.Center,
        ) {
            Icon(NuruIcons.Add, contentDescription = null, tint = if (canIncrease) NuruTheme.colors.textPrimary else NuruTheme.colors.textDisabled, modifier = Modifier.size(18.dp))
        }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(NuruTheme.colors.brandRedSubtle)
                .padding(horizontal = 4.dp),
        ) {
            // Decrease passes no enabled argument, so it uses StepperButton's default. What a tap
            // at count 1 does is left to onDecrease, and reaching 0 switches back to the Add box.
            StepperButton(icon = NuruIcons.Remove, onClick = onDecrease)
            Text(
                text = count.toString(),
                color = NuruTheme.colors.brandRedOnSurface,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.tabularNums(),
                modifier = Modifier.width(24.dp),
            )
            // Only the plus side tracks canIncrease, so at max it dims and ignores taps while the
            // number and minus stay as they are.
            StepperButton(icon = NuruIcons.Add, onClick = onIncrease, enabled = canIncrease)
        }
    }
}

@Composable
private fun StepperButton(icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = if (enabled) NuruTheme.colors.brandRed else NuruTheme.colors.textDisabled, modifier = Modifier.size(17.dp))
    }
}
