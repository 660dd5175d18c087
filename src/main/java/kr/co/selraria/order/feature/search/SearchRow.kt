package kr.co.selraria.order.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.Radius
import kr.co.selraria.order.core.design.Sizes
import kr.co.selraria.order.core.design.Space
import kr.co.selraria.order.core.design.component.MediaImage

/**
 * 검색 결과 한 줄 — 사진, 이름, 브랜드·가격, 그리고 상태별 오른쪽 동작.
 * 줄을 누르면 [onPick](상세), 담을 수 있으면 수량 조절과 "담기"([onAdd]).
 */
@Composable
internal fun SearchRow(
    name: String,
    brandLabel: String,
    imageUrl: String?,
    qty: Int,
    state: RowState,
    s: SearchStrings,
    onQty: (Int) -> Unit,
    onAdd: () -> Unit,
    onPick: () -> Unit,
) {
    val c = NuruTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Space.xs)
            .clip(RoundedCornerShape(Radius.card))
            .background(c.surfaceCard)
            .clickable(onClick = onPick)
            .padding(Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(Sizes.menuThumb).clip(RoundedCornerShape(Radius.chip))) {
            MediaImage(url = imageUrl, label = name, modifier = Modifier.size(Sizes.menuThumb))
            if (state == RowState.SoldOut || state == RowState.Closed) {
                Box(Modifier.size(Sizes.menuThumb).background(c.soldOutScrim))
            }
        }
        Spacer(Modifier.width(Space.lg))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = if (state == RowState.SoldOut || state == RowState.Closed) c.textDisabled else c.textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(Space.xs))
            Text(brandLabel, color = c.textSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(Space.md))
        when (state) {
            RowState.Addable, RowState.Added -> {
                QtyStepper(qty = qty, onQty = onQty)
                Spacer(Modifier.width(Space.md))
                RowAction(
                    text = if (state == RowState.Added) s.added else s.add,
                    background = if (state == RowState.Added) c.statusSuccess else c.brandRed,
                    content = c.textOnBrand,
                    onClick = onAdd,
                )
            }
            RowState.Adult -> RowAction(
                text = s.adultDetail,
                background = c.surfacePage,
                content = c.textPrimary,
                onClick = onPick,
            )
            RowState.SoldOut -> RowLabel(s.soldOut)
            RowState.Closed -> RowLabel(s.closed)
        }
    }
}

/** 수량 −/+ — 값 자르기(1..99)는 [onQty] 쪽(HubSearchQtyChange)이 한다. */
@Composable
private fun QtyStepper(qty: Int, onQty: (Int) -> Unit) {
    val c = NuruTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.chip))
            .border(1.dp, c.borderSubtle, RoundedCornerShape(Radius.chip)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepKey("−") { onQty(qty - 1) }
        Text(
            qty.toString(),
            modifier = Modifier.width(40.dp),
            color = c.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        StepKey("+") { onQty(qty + 1) }
    }
}

@Composable
private fun StepKey(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(Sizes.chipHeight).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = NuruTheme.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RowAction(text: String, background: Color, content: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 96.dp, minHeight = Sizes.chipHeight)
            .clip(RoundedCornerShape(Radius.chip))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = content, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun RowLabel(text: String) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 96.dp, minHeight = Sizes.chipHeight)
            .clip(RoundedCornerShape(Radius.chip))
            .background(NuruTheme.colors.surfacePage)
            .padding(horizontal = Space.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = NuruTheme.colors.textDisabled, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

