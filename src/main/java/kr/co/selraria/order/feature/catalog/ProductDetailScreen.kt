/*
 * Shows a product's detail in two layouts: a full-screen page and a panel that replaces the grid.
 * Both layouts share ProductDetailBody and an OptionChoice state that is rebuilt whenever the
 * product id changes. OptionGroupSection writes each toggle back into that state's snapshot map,
 * and the body then recomputes the price, the badge, the missing-option check, the line total and
 * the button label. The full-screen page passes the selection straight to onAdd. The in-pane page
 * sends its add through the adult-gate launcher first. When onAddToCart reports success, it shows
 * a temporary "added" state and can run onCheckout after DetailAddClose.CLOSE_DELAY_MS.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.StockPresentation
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.PrimaryCta
import kr.co.selraria.order.core.design.component.QuantityControl
import kr.co.selraria.order.core.design.component.SecondaryCta

/**
 * 상품 상세(PDP) 풀 화면 — 좌측 270dp 사진, 우측 이름·설명·가격·옵션 그룹·수량·담기 버튼.
 * 담기는 필수 옵션이 모두 채워지고 담을 수 있는 상품일 때만 누를 수 있다.
 */
@Composable
fun ProductDetailScreen(
    product: CatalogProduct,
    available: Boolean,
    lang: String,
    onAdd: (List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Unit,
    onBack: () -> Unit,
    t: (String, String) -> String,
) {
    // The choice is keyed on product.id, so opening another product drops the old selections and
    // resets the quantity to 1. onAdd reads the selection and quantity as they stand at the moment
    // of the click.
    val choice = rememberOptionChoice(product)
    Column(
        Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfaceCard)
            .padding(horizontal = 40.dp, vertical = 28.dp),
    ) {
        SecondaryCta(
            text = t("kiosk.common.back", "돌아가기"),
            onClick = onBack,
            modifier = Modifier.width(180.dp),
        )
        Row(
            Modifier.fillMaxSize().padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
        ) {
            // This layout always passes locked = false, so the photo is never covered here. The
            // photo is a fixed square of CvsPlanRules.PDP_PHOTO_DP on each side.
            DetailPhoto(product, lang, locked = false, modifier = Modifier.size(CvsPlanRules.PDP_PHOTO_DP.dp))
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Here managesStock, adult and justAdded are fixed to false and canAddToCart to
                // true. The button is therefore gated only by whether the product is sellable and
                // whether required options are chosen.
                ProductDetailBody(
                    product = product,
                    available = available,
                    lang = lang,
                    choice = choice,
                    managesStock = false,
                    canAddToCart = true,
                    groupLabel = null,
                    adult = false,
                    justAdded = false,
                    t = t,
                    onAddClick = { onAdd(choice.selected(product), choice.quantity) },
                )
            }
        }
    }
}

/**
 * 그리드 자리(패널 안)에 뜨는 상품 상세. 위에 "← [backLabel]" 복귀 줄(과 [backSubtitle], [meta])을 두고,
 * 사진 | 정보·옵션·수량·담기 를 좌우로 놓는다.
 *
 * @param adult 연령 제한 상품(주류·성인용품)이면 19 표시를 붙인다.
 * @param onAddToCart 고른 옵션과 수량으로 담는다. 실제로 담겼으면 true.
 * @param onCheckout 담기에 성공한 뒤 잠시([DetailAddClose.CLOSE_DELAY_MS]) 후 이어서 할 동작(목록 복귀 등). null 이면 그대로 머문다.
 * @param managesStock 재고를 관리하는 매장의 상품이면 남은 수량 배지를 보이고 수량을 재고까지로 막는다.
 * @param onClose 복귀 줄을 누르면 호출된다.
 * @param groupLabel 옵션 그룹 제목. null 이면 그룹 이름.
 * @param adultBound 성인 인증 대상(GOODS)이면 게이트가 잠겨 있는 동안 사진을 가리고, 담기 전에 비밀번호를 묻는다.
 * @param canAddToCart false 면 담기 버튼을 막는다.
 * @param isLive 상품 정보가 실시간으로 바뀌는 화면이면, 보던 상품이 담을 수 없게 바뀔 때 [onRefresh] 로 알린다.
 */
@Composable
fun InPaneProductDetail(
    product: CatalogProduct,
    available: Boolean,
    adult: Boolean,
    lang: String,
    backLabel: String,
    backSubtitle: String? = null,
    meta: String? = null,
    onAddToCart: (List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Boolean,
    onCheckout: (() -> Unit)? = null,
    t: (String, String) -> String,
    managesStock: Boolean = false,
    onClose: () -> Unit,
    groupLabel: ((ProductOptionGroup) -> String)? = null,
    adultBound: Boolean = false,
    canAddToCart: Boolean = true,
    isLive: Boolean = false,
    onRefresh: () -> Unit = {},
) {
    val choice = rememberOptionChoice(product)
    val adultLauncher = rememberAdultGateLauncher(lang)
    // Work launched in this scope is cancelled when the detail leaves composition, so a pending
    // onCheckout does not run if the pane is closed before the delay ends.
    val scope = rememberCoroutineScope()
    // 담기 성공 표시. 닫히지 않는 화면에서는 잠시 뒤 다시 담기 버튼으로 돌아온다.
    var justAdded by remember(product.id) { mutableStateOf(false) }
    // The effect restarts each time justAdded changes. When it becomes true, the effect waits
    // CLOSE_DELAY_MS and clears the flag. Clearing it relaunches the effect, which then does
    // nothing. If the product changes, the flag is re-created as false, so any pending wait is
    // cancelled.
    LaunchedEffect(justAdded) {
        if (justAdded) {
            delay(DetailAddClose.CLOSE_DELAY_MS)
            justAdded = false
        }
    }

    // 보던 상품이 품절·마감으로 바뀌면(실시간 화면에서만) 알린다.
    val sellable = StockPresentation.canAddToCart(StockPresentation.of(product.status, product.currentStock, available))
    // The flag starts at the value seen on the first composition for this product. Opening a
    // product that is already unsellable therefore does not call onRefresh.
    var wasSellable by remember(product.id) { mutableStateOf(sellable) }
    // Only a change from sellable to unsellable, and only when isLive is true, calls onRefresh.
    // For example, stock running out while the product is open calls onRefresh once. If it becomes
    // sellable again and then sells out again, onRefresh is called a second time.
    LaunchedEffect(sellable) {
        if (isLive && wasSellable && !sellable) onRefresh()
        wasSellable = sellable
    }

    // When onAddToCart returns false, nothing changes here. The button keeps its label and stays
    // enabled for another try.
    val add: () -> Unit = {
        val added = onAddToCart(choice.selected(product), choice.quantity)
        if (added) {
            justAdded = true
            if (DetailAddClose.shouldClose(added, onCheckout != null)) {
                // This wait and the justAdded effect both use CLOSE_DELAY_MS, so the "added" label
                // is visible while onCheckout is pending.
                scope.launch {
                    delay(DetailAddClose.CLOSE_DELAY_MS)
                    // onCheckout is read when the delay ends, not when the tap happened.
                    onCheckout?.invoke()
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 18.dp)) {
        // 복귀 줄: ← 목록 이름, 그 아래 경로·메타.
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClose)
                .padding(vertical = 6.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(NuruIcons.Back, contentDescription = null, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(18.dp))
            Column {
                Text(backLabel, color = NuruTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // backSubtitle and meta each take at most one line, and null or blank values are
                // dropped. For example, a null subtitle with a non-blank meta gives a single grey
                // line.
                listOfNotNull(backSubtitle, meta).filter { it.isNotBlank() }.forEach { line ->
                    Text(line, color = NuruTheme.colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Row(
            Modifier.fillMaxSize().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The photo takes 42% of the row width and stays square. Whether it is covered comes
            // from AdultGate.hides(adultBound).
            DetailPhoto(product, lang, locked = AdultGate.hides(adultBound), modifier = Modifier.weight(0.42f).aspectRatio(1f))
            Column(Modifier.weight(0.58f).verticalScroll(rememberScrollState())) {
                // Unlike the full-screen page, this passes the caller's stock, cart, label and
                // adult settings. The add runs through adultLauncher.run with adultBound instead
                // of being called directly.
                ProductDetailBody(
                    product = product,
                    available = available,
                    lang = lang,
                    choice = choice,
                    managesStock = managesStock,
                    canAddToCart = canAddToCart,
                    groupLabel = groupLabel,
                    adult = adult,
                    justAdded = justAdded,
                    t = t,
                    onAddClick = { adultLauncher.run(adultBound, add) },
                )
            }
        }
    }
}

/** 상세 사진 — 둥근 모서리 안에 맞춰 그린다. [locked] 면 성인 잠금 이미지로 가린다. */
@Composable
private fun DetailPhoto(product: CatalogProduct, lang: String, locked: Boolean, modifier: Modifier) {
    // The clip and background sit on the outer box, so both the locked image and the photo share
    // the rounded 20dp corners.
    Box(modifier.clip(RoundedCornerShape(20.dp)).background(NuruTheme.colors.surfacePage)) {
        if (locked) {
            AdultLockedImage(imageUrl = product.imageUrl, lang = lang, modifier = Modifier.fillMaxSize())
        } else {
            // ContentScale.Fit keeps the whole image visible. Any leftover area shows the
            // surfacePage background.
            MediaImage(
                url = product.imageUrl,
                label = product.name(lang),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** 상세 화면의 옵션 선택 상태 — 그룹 id → 고른 옵션 id 집합, 그리고 수량. */
private class OptionChoice(
    val chosen: SnapshotStateMap<String, Set<String>>,
    quantity: Int,
) {
    /**
     * Quantity is snapshot state, so changes from QuantityControl recompose the body and update
     * the total and button label.
     */
    var quantity by mutableIntStateOf(quantity)

    /** 고른 옵션을 (그룹, 옵션) 쌍으로 — 그룹·옵션 순서는 상품 정의 순서. */
    fun selected(product: CatalogProduct): List<Pair<ProductOptionGroup, ProductOption>> =
        product.optionGroups.flatMap { group ->
            val ids = chosen[group.groupId].orEmpty()
            // The result follows the product's group and option order, not the order of taps. Ids
            // that are not among the group's options are ignored, and a group with no entry in
            // chosen contributes nothing.
            group.options.filter { it.optionId in ids }.map { group to it }
        }
}

/** 상품이 바뀔 때마다 새로 만든다. 필수 그룹은 [Ui23Rules.defaultSelections] 로 미리 채운다(채울 수 없으면 빈 선택). */
@Composable
private fun rememberOptionChoice(product: CatalogProduct): OptionChoice = remember(product.id) {
    val chosen = mutableStateMapOf<String, Set<String>>()
    // A null result from defaultSelections leaves every group empty. Pairs are grouped by group
    // id, so several defaults in one group become a single set.
    Ui23Rules.defaultSelections(product).orEmpty()
        .groupBy({ it.first.groupId }, { it.second.optionId })
        .forEach { (groupId, ids) -> chosen[groupId] = ids.toSet() }
    // Quantity always starts at 1.
    OptionChoice(chosen, 1)
}

/** 상세 정보·옵션·수량·담기 버튼. 두 상세 화면이 같이 쓴다. */
@Composable
private fun ProductDetailBody(
    product: CatalogProduct,
    available: Boolean,
    lang: String,
    choice: OptionChoice,
    managesStock: Boolean,
    canAddToCart: Boolean,
    groupLabel: ((ProductOptionGroup) -> String)?,
    adult: Boolean,
    justAdded: Boolean,
    t: (String, String) -> String,
    onAddClick: () -> Unit,
) {
    // The selection is recomputed on every recomposition from the current choice state, so the
    // price, the missing check and the total all see the same list.
    val selected = choice.selected(product)
    val display = StockPresentation.of(product.status, product.currentStock, available)
    // sellable decides three things: whether the quantity control is enabled, which badge text is
    // used, and whether the button can be pressed.
    val sellable = StockPresentation.canAddToCart(display)

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            product.name(lang),
            style = MaterialTheme.typography.headlineMedium,
            color = NuruTheme.colors.textPrimary,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (adult) AdultMark()
    }
    ProductDescriptionText.forDetail(product, lang)?.let { description ->
        Text(
            description,
            style = MaterialTheme.typography.bodyLarge,
            color = NuruTheme.colors.textSecondary,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    Box(Modifier.padding(top = 12.dp)) {
        // extraPrice is the sum of the chosen option prices. For example, options priced 500 and
        // 1000 give 1500.
        PriceLine(product = product, lang = lang, extraPrice = selected.sumOf { it.second.price }, large = true, t = t)
    }
    // A sellable product gets managedBadge, which also receives managesStock. An unsellable one
    // gets badgeText for its stock state. A null result means no badge line is drawn.
    val badge = if (sellable) StockPresentation.managedBadge(display, product.currentStock, managesStock, lang, t)
    else StockPresentation.badgeText(display, product.currentStock, t)
    if (badge != null) {
        Text(
            badge,
            color = NuruTheme.colors.brandRed,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    // The title comes from groupLabel when it is given, otherwise from the group name. Each toggle
    // stores the set returned by Ui23Rules.toggle under the group id, and that write is what
    // recomposes this body.
    product.optionGroups.forEach { group ->
        OptionGroupSection(
            group = group,
            title = groupLabel?.invoke(group) ?: group.name(lang),
            chosen = choice.chosen[group.groupId].orEmpty(),
            lang = lang,
            t = t,
            onToggle = { optionId ->
                choice.chosen[group.groupId] = Ui23Rules.toggle(group, choice.chosen[group.groupId].orEmpty(), optionId)
            },
        )
    }

    // 수량 — 1 미만으로는 내려가지 않고, 재고를 관리하면 남은 수량까지만.
    Row(
        Modifier.fillMaxWidth().padding(top = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(t("kiosk.product.quantity", "수량"), color = NuruTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Increasing has no limit in this code. A max is passed only when managesStock is true and
        // currentStock is not null. Decreasing stops at 1.
        QuantityControl(
            count = choice.quantity,
            enabled = sellable,
            onIncrease = { choice.quantity += 1 },
            onDecrease = { if (choice.quantity > 1) choice.quantity -= 1 },
            max = product.currentStock?.takeIf { managesStock },
        )
    }

    val missing = Ui23Rules.missingRequiredOptions(product, selected)
    // The total is computed from the chosen options and the quantity, and it is only shown in the
    // last button label.
    val total = Ui23Rules.lineTotal(product, selected.map { it.second }, choice.quantity)
    // The first matching case sets the label: the added confirmation, then the unsellable reason
    // (falling back to "품절" when badgeText is null), then the missing-option prompt. For example,
    // an unsellable product with missing options shows the stock text.
    val cta = when {
        justAdded -> t("kiosk.product.added", "장바구니에 담았습니다")
        !sellable -> StockPresentation.badgeText(display, product.currentStock, t) ?: t("kiosk.product.soldOut", "품절")
        missing -> t("kiosk.product.chooseOption", "옵션을 선택해 주세요")
        else -> String.format(t("kiosk.order.addToCartPrice", "장바구니 담기 — ₩%,d"), total)
    }
    // The button is enabled only when all four hold: the product is sellable, adding is allowed,
    // no required option is missing, and the added state is not showing.
    PrimaryCta(
        text = cta,
        onClick = onAddClick,
        enabled = sellable && canAddToCart && !missing && !justAdded,
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
    )
}

/** 옵션 그룹 하나 — 제목(필수/선택 표시)과 옵션 줄들. 단일 선택은 교체, 다중 선택은 최대 개수까지 토글. */
@Composable
private fun OptionGroupSection(
    group: ProductOptionGroup,
    title: String,
    chosen: Set<String>,
    lang: String,
    t: (String, String) -> String,
    onToggle: (String) -> Unit,
) {
    // "Required" comes from Ui23Rules.requiredCount and not from group.isRequired directly.
    val required = Ui23Rules.requiredCount(group) > 0
    val satisfied = Ui23Rules.isSatisfied(group, chosen.size)
    Row(
        Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = NuruTheme.colors.textPrimary)
        // The label turns red only for a required group whose chosen count does not yet satisfy
        // the rule.
        Text(
            if (required) t("kiosk.product.required", "필수") else t("kiosk.product.optional", "선택"),
            color = if (required && !satisfied) NuruTheme.colors.brandRed else NuruTheme.colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // The "at most n" note appears only for multi-select groups. %d is filled with
        // Ui23Rules.maxSelectable.
        if (!Ui23Rules.isSingleSelect(group)) {
            Text(
                t("kiosk.product.maxSelect", "최대 %d개").format(Ui23Rules.maxSelectable(group)),
                color = NuruTheme.colors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        group.options.forEach { option ->
            val on = option.optionId in chosen
            val shape = RoundedCornerShape(10.dp)
            // The whole row is the tap target. Selection is shown by the border width and colour
            // and by the background.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(CvsPlanRules.PDP_OPTION_HEIGHT_DP.dp)
                    .clip(shape)
                    .border(if (on) 2.dp else 1.dp, if (on) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle, shape)
                    .background(if (on) NuruTheme.colors.brandRedSubtle else NuruTheme.colors.surfaceCard)
                    .clickable { onToggle(option.optionId) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 단일 선택은 둥근 표시, 다중 선택은 네모 표시.
                val markShape = if (Ui23Rules.isSingleSelect(group)) CircleShape else RoundedCornerShape(4.dp)
                // The mark is filled and shows a check only when the option is chosen.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(markShape)
                        .border(1.5.dp, if (on) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle, markShape)
                        .background(if (on) NuruTheme.colors.brandRed else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    if (on) Icon(NuruIcons.Check, contentDescription = null, tint = NuruTheme.colors.textOnBrand, modifier = Modifier.size(12.dp))
                }
                Text(
                    option.name(lang),
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A surcharge appears only when the price is above zero. Free options show no
                // amount.
                if (option.price > 0L) {
                    Text("+" + PriceFormat.won(option.price, t), color = NuruTheme.colors.textSecondary, fontSize = 14.sp)
                }
            }
        }
    }
}
