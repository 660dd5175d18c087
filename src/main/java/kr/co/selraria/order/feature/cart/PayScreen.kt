/*
 * Draws the pre-payment cart review as one column: a header with the total quantity and a clear
 * action, a scrolling body of store cards and the cutlery question, and a footer with the ETA, the
 * sums and the back and pay buttons. PayScreen holds the only local state: the line waiting for
 * removal confirmation, which the body sets and the confirmation dialog reads and clears. The busy
 * flag runs through every part: it hides clearing, turns quantity changes into no-ops, disables
 * the cutlery choice, back and pay, and keeps the removal dialog closed.
 */
package kr.co.selraria.order.feature.cart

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.NuruBottomAction
import kr.co.selraria.order.core.design.component.NuruCard
import kr.co.selraria.order.core.design.component.NuruDialog
import kr.co.selraria.order.core.design.component.PrimaryCta
import kr.co.selraria.order.core.design.component.QuantityControl
import kr.co.selraria.order.core.design.component.SecondaryCta
import kr.co.selraria.order.core.design.tabularNums

/**
 * 결제 전 장바구니 확인 화면.
 *
 * 매장별 그룹 카드(수량 변경·빼기), 일회용 수저 질문, 상품 합계·배달비·총액, 예상 도착 시각,
 * 그리고 하단의 [뒤로] / [결제하기]. 줄 빼기는 확인 창을 거친다.
 * 배달비는 [deliveryFee] 가 null 이면 아직 모르는 값이라 총액에 더하지 않는다.
 */
@Composable
fun PayScreen(
    groups: List<PayGroup>,
    total: Long,
    deliveryFee: Long?,
    deliveryFeeLoading: Boolean,
    eta: ServerEta?,
    busy: Boolean,
    validationMessage: String?,
    onSetQuantity: (lineKey: String, quantity: Int) -> Unit,
    onRemove: (lineKey: String) -> Unit,
    onClearCart: () -> Unit,
    onCheckout: () -> Unit,
    onBack: () -> Unit,
    t: (String, String) -> String,
    showCutleryAsk: Boolean,
    cutleryWants: Boolean,
    onCutleryChange: (Boolean) -> Unit,
    lang: String,
) {
    // 빼기 확인을 기다리는 줄. null 이면 확인 창이 없다.
    val pendingRemove = remember { mutableStateOf<PayLine?>(null) }
    // 서버 ETA 가 있으면 그것, 없으면 매장 준비 시간으로 만든 추정.
    val estimate = remember(eta, groups) { ArrivalEstimate.of(eta, PrepEstimate.of(groups)) }
    // Counts units across all stores, not distinct lines: groups whose line quantities are 2, 1
    // and 3 give 6. The footer's pay button also depends on this count.
    val count = groups.sumOf { g -> g.lines.sumOf { it.quantity } }

    // The body in the middle takes weight 1f, so it fills the space left by the header and footer.
    // A long cart scrolls inside the body while both bars stay in place.
    Column(
        Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfacePage),
    ) {
        // 헤더: 제목(담은 수량) … 비우기
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(NuruTheme.colors.surfaceCard)
                .padding(horizontal = 32.dp, vertical = 20.dp),
        ) {
            // Shows the unit count from above in the title. With the default format, a count of 6
            // reads "주문 내역 6건".
            Text(
                text = String.format(t("kiosk.pay.orderSummaryCount", "주문 내역 %d건"), count),
                color = NuruTheme.colors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f),
            )
            // Clearing is offered only while there is something to clear and no checkout runs.
            if (groups.isNotEmpty() && !busy) {
                // Calls onClearCart directly, with no confirmation step, unlike removing a single
                // line.
                Text(
                    text = t("kiosk.cart.clear", "비우기"),
                    color = NuruTheme.colors.textSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onClearCart)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
        // A 1dp divider between the header and the scrolling body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))

        PayScreenContentBody(
            groups = groups,
            validationMessage = validationMessage,
            busy = busy,
            onSetQuantity = onSetQuantity,
            pendingRemove = pendingRemove,
            showCutleryAsk = showCutleryAsk,
            cutleryWants = cutleryWants,
            onCutleryChange = onCutleryChange,
            t = t,
            lang = lang,
            modifier = Modifier.weight(1f),
        )()

        // Receives the count and estimate computed above, so the header and footer use the same
        // numbers.
        PayScreenFooterBody(
            total = total,
            deliveryFee = deliveryFee,
            deliveryFeeLoading = deliveryFeeLoading,
            estimate = estimate,
            count = count,
            busy = busy,
            onBack = onBack,
            onCheckout = onCheckout,
            t = t,
        )()
    }

    // 빼기 확인 창 — 확인하면 그 줄을 장바구니에서 뺀다. 결제 진행 중에는 띄우지 않는다.
    pendingRemove.value?.takeIf { !busy }?.let { line ->
        val dismiss = { pendingRemove.value = null }
        // Dismissing from outside and pressing cancel both run the same dismiss, which only resets
        // pendingRemove. The cart itself is unchanged.
        NuruDialog(
            title = t("kiosk.pay.removeTitle", "상품을 뺄까요?"),
            onDismiss = dismiss,
            width = 520.dp,
        ) {
            // Names the line that will be removed, with its option summary when it has one, so the
            // customer can tell apart lines of the same product.
            Column(Modifier.padding(horizontal = 24.dp, vertical = 22.dp)) {
                Text(
                    text = line.name,
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null optionSummary adds nothing, so the buttons move up under the name.
                line.optionSummary?.let {
                    Text(it, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
                ) {
                    // Cancel and remove share the row equally, each at weight 1f.
                    SecondaryCta(t("kiosk.common.cancel", "취소"), dismiss, Modifier.weight(1f))
                    PrimaryCta(
                        t("kiosk.pay.remove", "빼기"),
                        {
                            // Clearing first closes the dialog on the same click. onRemove still
                            // gets the key, because line was captured by the let block above.
                            // While busy is true the pending line is kept but not shown, so the
                            // dialog comes back once busy ends.
                            pendingRemove.value = null
                            onRemove(line.lineKey)
                        },
                        Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * 결제 화면 본문: 확인 안내, 매장별 [GroupCard] 목록, 일회용 수저 질문.
 * 결제가 진행 중([busy])이면 수량 변경과 빼기를 받지 않는다.
 */
@Composable
internal fun payScreenContent(
    groups: List<PayGroup>,
    validationMessage: String?,
    busy: Boolean,
    onSetQuantity: (lineKey: String, quantity: Int) -> Unit,
    pendingRemove: MutableState<PayLine?>,
    showCutleryAsk: Boolean,
    cutleryWants: Boolean,
    onCutleryChange: (Boolean) -> Unit,
    t: (String, String) -> String,
    lang: String,
    modifier: Modifier = Modifier,
) {
    // While busy, quantity taps go to a lambda that does nothing. The cards still draw normally,
    // but the cart can't change during checkout.
    val onQuantityChange: (String, Int) -> Unit = if (busy) { _, _ -> } else onSetQuantity
    // Items appear in a fixed order: the validation notice, then the empty placeholder, then one
    // entry per store group, then the cutlery question. Each has its own key.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A null or blank message adds no item, so no empty warning box is drawn.
        validationMessage?.takeIf { it.isNotBlank() }?.let { msg ->
            item(key = "validation") {
                // Drawn on the warning colour and surface, full width, above the store cards.
                Text(
                    text = msg,
                    color = NuruTheme.colors.statusWarning,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(NuruTheme.colors.statusWarningSurface)
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                )
            }
        }
        // With no groups, items(groups) adds nothing, so this placeholder is the only content
        // apart from a validation notice.
        if (groups.isEmpty()) {
            item(key = "empty") {
                // Uses the disabled text colour, since there is nothing to act on.
                Text(
                    text = t("kiosk.cart.empty", "담긴 상품이 없습니다"),
                    color = NuruTheme.colors.textDisabled,
                    fontSize = 18.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                )
            }
        }
        // Store ids are unique per group, because PayGrouping groups by store.
        items(groups, key = { it.storeId }) { group ->
            PayScreenItemContent(
                group = group,
                onQuantityChange = onQuantityChange,
                title = t,
                pendingRemove = pendingRemove,
            )
        }
        // Asked only when the caller requests it and the cart has at least one group. An empty
        // cart never shows the question.
        if (showCutleryAsk && groups.isNotEmpty()) {
            // The card stays visible during checkout, but its choices don't respond because
            // enabled is !busy.
            item(key = "cutlery") {
                CutleryCard(wants = cutleryWants, enabled = !busy, onChange = onCutleryChange, lang = lang)
            }
        }
    }
}

/**
 * 결제 화면 하단: 예상 도착 시각, 상품 합계·배달비·총액, [뒤로] / [결제하기].
 * 배달비를 불러오는 동안과 결제가 진행 중인 동안에는 결제 버튼이 눌리지 않는다.
 */
@Composable
internal fun payScreenFooter(
    total: Long,
    deliveryFee: Long?,
    deliveryFeeLoading: Boolean,
    estimate: ArrivalEstimate,
    count: Int,
    busy: Boolean,
    onBack: () -> Unit,
    onCheckout: () -> Unit,
    t: (String, String) -> String,
) {
    // An unknown fee is left out of the total; the server sets the final amount at payment.
    val payable = total + (deliveryFee ?: 0L)
    // The footer is laid out top to bottom: the optional ETA row, the items total, the delivery
    // fee, the emphasized total, then the button row.
    Column(
        Modifier
            .fillMaxWidth()
            .background(NuruTheme.colors.surfaceCard)
            .padding(horizontal = 32.dp, vertical = 20.dp),
    ) {
        etaText(estimate, t)?.let {
            // The delivery icon is decorative (contentDescription null), so screen readers read
            // only the text.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 10.dp)) {
                Icon(NuruIcons.Delivery, contentDescription = null, tint = NuruTheme.colors.brandRed, modifier = Modifier.size(20.dp))
                Text(it, color = NuruTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Shows the items total passed in, without any delivery fee.
        PaySummaryRow(t("kiosk.cart.itemsTotal", "상품 합계"), PriceFormat.won(total, t))
        // Cases are checked in order, so loading wins even if an older fee is still set. For
        // example: loading gives "…", null gives "-", 0 gives the free text, and 3000 is formatted
        // by PriceFormat.won.
        PaySummaryRow(
            t("kiosk.cart.deliveryFee", "배달비"),
            when {
                deliveryFeeLoading -> "…"
                deliveryFee == null -> "-"
                deliveryFee == 0L -> t("kiosk.cart.deliveryFree", "배달비 무료")
                else -> PriceFormat.won(deliveryFee, t)
            },
        )
        // Uses payable. With total 12000 and fee 3000 this shows 15000, and with a null fee it
        // shows 12000. While loading, a fee that is still set is already added here.
        PaySummaryRow(t("kiosk.cart.total", "합계"), PriceFormat.won(payable, t), emphasized = true)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        ) {
            // Back is blocked only while busy. Unlike pay, it stays usable while the fee loads.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(76.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(14.dp))
                    .background(NuruTheme.colors.surfacePage)
                    .clickable(enabled = !busy, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Text(t("kiosk.common.back", "← 뒤로"), color = NuruTheme.colors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            }
            // All three must hold: a cart of 0 units, an active checkout or a fee still loading
            // each disable pay. The same value drives both enabled and active.
            val canPay = count > 0 && !busy && !deliveryFeeLoading
            // The button label repeats payable, so it always matches the emphasized total row
            // above.
            NuruBottomAction(
                text = String.format(t("kiosk.pay.checkoutAmount", "%s 결제하기"), PriceFormat.won(payable, t)),
                onClick = onCheckout,
                enabled = canPay,
                active = canPay,
                modifier = Modifier.weight(1.4f),
            )
        }
    }
}

/** 매장 한 곳의 카드: 매장명·준비 시간, 줄마다 썸네일·이름·옵션·수량·금액·빼기, 소계. */
@Composable
internal fun GroupCard(
    group: PayGroup,
    onQuantityChange: (lineKey: String, quantity: Int) -> Unit,
    onRemove: (PayLine) -> Unit,
    /** (키, 폴백) → 문구. */
    title: (String, String) -> String,
) {
    // Draws a header row with the store name and prep time, then each line after a divider, then a
    // closing divider and the subtotal.
    NuruCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 22.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NuruIcons.Store, contentDescription = null, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(20.dp))
                Text(
                    text = group.storeName,
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // A null preparationMinutes shows no prep text, and the store name takes the full
                // width.
                group.preparationMinutes?.let { min ->
                    Text(
                        text = String.format(title("kiosk.pay.prepMinutes", "준비 약 %d분"), min),
                        color = NuruTheme.colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
            // A divider comes before every line, including the first, so the header is separated
            // from the lines.
            group.lines.forEach { line ->
                Box(Modifier.fillMaxWidth().padding(top = 14.dp).height(1.dp).background(NuruTheme.colors.borderSubtle))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                ) {
                    // The product name is passed as the label but hidden, leaving only the 64dp
                    // thumbnail.
                    MediaImage(
                        url = line.imageUrl,
                        label = line.name,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                        showLabel = false,
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                        Text(
                            text = line.name,
                            color = NuruTheme.colors.textPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        line.optionSummary?.let {
                            Text(it, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                        }
                        // Shows lineTotal as given, not computed here from quantity and a unit
                        // price.
                        Text(
                            text = PriceFormat.won(line.lineTotal, title),
                            color = NuruTheme.colors.textPrimary,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleMedium.tabularNums(),
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // Going below one asks before removing, like the remove button.
                    QuantityControl(
                        count = line.quantity,
                        enabled = true,
                        onIncrease = { onQuantityChange(line.lineKey, line.quantity + 1) },
                        onDecrease = {
                            if (line.quantity <= 1) onRemove(line) else onQuantityChange(line.lineKey, line.quantity - 1)
                        },
                    )
                    // Calls onRemove with the whole line, the same as decreasing from 1, so both
                    // routes reach the same handler.
                    Box(
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .size(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onRemove(line) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon's contentDescription gives the button its accessible name,
                        // which is the same remove text used in the dialog.
                        Icon(NuruIcons.Delete, contentDescription = title("kiosk.pay.remove", "빼기"), tint = NuruTheme.colors.textSecondary, modifier = Modifier.size(20.dp))
                    }
                }
            }
            // The subtotal is group.subtotal as supplied, shown after a final divider in the
            // non-emphasized style.
            Box(Modifier.fillMaxWidth().padding(top = 14.dp).height(1.dp).background(NuruTheme.colors.borderSubtle))
            PaySummaryRow(title("kiosk.pay.subtotal", "소계"), PriceFormat.won(group.subtotal, title))
        }
    }
}

/** 일회용 수저 질문 카드: [안 받기] / [받기] 중 하나가 선택된 상태. */
@Composable
private fun CutleryCard(wants: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit, lang: String) {
    // Title, note and both choice labels all come from CutleryText for the given lang.
    val texts = CutleryText.of(lang)
    NuruCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 22.dp, vertical = 18.dp)) {
            Text(texts.title, color = NuruTheme.colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(texts.note, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            ) {
                // The two choices are bound to !wants and wants, so exactly one is selected at any
                // time. Tapping the already selected choice calls onChange with the same value
                // again.
                CutleryChoice(texts.no, selected = !wants, enabled = enabled, modifier = Modifier.weight(1f)) { onChange(false) }
                CutleryChoice(texts.yes, selected = wants, enabled = enabled, modifier = Modifier.weight(1f)) { onChange(true) }
            }
        }
    }
}

/**
 * A tappable choice tile. When selected, it has a 2dp brand-red border, a subtle red background
 * and bold text. Otherwise it has a 1dp subtle border on the card surface.
 */
@Composable
private fun CutleryChoice(label: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle, shape)
            .background(if (selected) NuruTheme.colors.brandRedSubtle else NuruTheme.colors.surfaceCard)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) NuruTheme.colors.brandRedOnSurface else NuruTheme.colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * A label and value row spread to both edges. emphasized is true only for the total row in the
 * footer.
 */
@Composable
private fun PaySummaryRow(label: String, value: String, emphasized: Boolean = false) {
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        // When emphasized, the label is larger (18sp vs 15sp), bold, and uses the primary text
        // colour.
        Text(label, color = if (emphasized) NuruTheme.colors.textPrimary else NuruTheme.colors.textSecondary, fontSize = if (emphasized) 18.sp else 15.sp, fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal)
        // The value uses titleLarge or bodyLarge, each passed through tabularNums.
        Text(
            value,
            color = if (emphasized) NuruTheme.colors.textPrimary else NuruTheme.colors.textSecondary,
            fontWeight = if (emphasized) FontWeight.ExtraBold else FontWeight.Normal,
            style = (if (emphasized) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge).tabularNums(),
        )
    }
}

/**
 * 예상 시각 문구. 도착 시각대가 있으면 그것, 없으면 준비 완료 시점. 모르면 null(줄을 그리지 않는다).
 * atLeast 는 하한이라는 뜻이라 "이상"을 붙인다.
 */
private fun etaText(estimate: ArrivalEstimate, t: (String, String) -> String): String? =
    when (estimate) {
        is ArrivalEstimate.Arrival ->
            if (estimate.atLeast) String.format(t("kiosk.pay.etaArrivalAtLeast", "예상 도착 %d~%d분 이상"), estimate.fromMinutes, estimate.toMinutes)
            else String.format(t("kiosk.pay.etaArrival", "예상 도착 %d~%d분"), estimate.fromMinutes, estimate.toMinutes)
        is ArrivalEstimate.PrepOnly ->
            if (estimate.atLeast) String.format(t("kiosk.pay.etaPrepAtLeast", "준비 %d분 이상"), estimate.minutes)
            else String.format(t("kiosk.pay.etaPrep", "준비 약 %d분"), estimate.minutes)
        // Returning null makes the footer's let skip the ETA row entirely.
        ArrivalEstimate.Unknown -> null
    }
