/*
 * Draws one category rail entry chosen by position. The entry is marked selected when its id
 * equals effectiveCategoryId, and a tap updates the open product detail before it reports the tap
 * and the selection.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CategoryItemContent(
    private val items: List<Category>,
    private val lang: String,
    private val effectiveCategoryId: String?,
    private val openProductId: MutableState<String?>,
    private val onCategoryTap: (String, Int) -> Unit,
    private val categories: List<Category>,
    private val onCategorySelect: (String) -> Unit,
) {
    @Composable
    public operator fun LazyItemScope.invoke(index: Int) {
        // index must be below items.size, or the lookup throws.
        val item= items[index]
        // The click lambda is remembered against the objects it captures, so it is rebuilt only
        // when one of those changes.
        RailItem(
label = item.name(lang),
            selected = effectiveCategoryId == item.id,
            onClick = remember(openProductId, item, onCategoryTap, categories,
                onCategorySelect) { {
                // Tapping a category decides whether the open product detail stays open.
                openProductId.value =
                    RailTapRule.detailAfterTap(openProductId.value, item.id)
                // The position comes from categories, not from index into items; indexOf returns
                // the first equal entry, or -1 if none is found.
                onCategoryTap(item.id, categories.indexOf(item))
                onCategorySelect(item.id)
            } },
            remoteImageUrl = item.iconUrl,
        )
    }
}
