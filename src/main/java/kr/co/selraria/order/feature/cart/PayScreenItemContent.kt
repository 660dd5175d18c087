package kr.co.selraria.order.feature.cart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders one group as a GroupCard. Removing a line only stores it in pendingRemove.
 */
@Composable
fun PayScreenItemContent(
    group: PayGroup,
    onQuantityChange: (lineKey: String, quantity: Int) -> Unit,
    title: (String, String) -> String,
    pendingRemove: MutableState<PayLine?>,
) {
    // Remembered so the remove callback keeps its identity across recompositions.
    val onRemove = remember(pendingRemove) { { line: PayLine -> pendingRemove.value = line } }
    GroupCard(
        group = group,
        onQuantityChange = onQuantityChange,
        onRemove = onRemove,
        title = title,
    )
}
