package kr.co.selraria.order.core.design.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 카테고리 칩 행 — [FilterChipRow] 와 같지만 선택이 없을 수 있다(null 이면 어떤 칩도 선택되지 않음).
 */
@Composable
fun CategoryChipRow(
    items: List<ChipItem>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // FilterChipRow takes a non-null id, so a null selection is passed on as the empty string.
    FilterChipRow(items = items, selectedId = selectedId ?: "", onSelect = onSelect, modifier = modifier)
}
