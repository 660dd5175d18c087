/*
 * Draws a horizontally scrolling row of single-choice filter chips and keeps no selection state of
 * its own. The caller passes the chosen id, and each chip whose id equals it is drawn in the brand
 * colors. A click only reports that chip's id through onSelect. An empty list draws nothing.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.Sizes
import kr.co.selraria.order.core.design.Space

/**
 * If no item's id matches selectedId, no chip is highlighted. Duplicate ids would all highlight
 * together.
 */
@Composable
fun FilterChipRow(
    items: List<ChipItem>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before Row means an empty list emits no layout, scroll state or spacing at all.
    if (items.isEmpty()) return
    // horizontalScroll lets the chips run past the row's width, and rememberScrollState keeps the
    // scroll offset across recompositions.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // onSelect fires even for the chip that is already selected. The highlight moves only when
        // the caller recomposes with a new selectedId.
        items.forEach { item ->
            FilterChip(
                selected = item.id == selectedId,
                onClick = { onSelect(item.id) },
                label = { Text(item.label) },
                // Minimum chip height from the design sizes.
                modifier = Modifier.defaultMinSize(minHeight = Sizes.chipHeight),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = NuruTheme.colors.brandRedSubtle,
                    selectedLabelColor = NuruTheme.colors.brandRed,
                ),
            )
        }
    }
}
