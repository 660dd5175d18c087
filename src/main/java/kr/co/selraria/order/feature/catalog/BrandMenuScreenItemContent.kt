/*
 * Renders one brand rail entry by index. The entry is marked selected when its id matches
 * selectedBrand, and it shows the image stored under that id. A tap updates the shared
 * openProductId state through RailTapRule and reports the brand to onBrandSelect. It then launches
 * on coroutineScope to find a header cell in cells and scroll gridState to it.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BrandMenuScreenItemContent(
    private val items: List<Brand>,
    private val lang: String,
    private val selectedBrand: Brand?,
    private val storeImages: Map<String, String>,
    private val openProductId: MutableState<String?>,
    private val onBrandSelect: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val cells: List<CatalogCell>,
    private val firstCategoryOfBrand: Map<String, String>,
    private val gridState: LazyGridState,
    private val t: Translator,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val brand = items[index]
        // When selectedBrand is null, no entry is selected.
        val isSelected = brand.id == selectedBrand?.id
        // Null when the brand has no entry in storeImages.
        val brandImageUrl = storeImages[brand.id]

        // Rail tap: the open detail follows RailTapRule, then the brand is selected.
        val onClick: () -> Unit = remember(
            openProductId, brand, onBrandSelect, coroutineScope, cells, firstCategoryOfBrand, gridState
        ) {
            {
                openProductId.value = RailTapRule.detailAfterTap(openProductId.value, brand.id)
                onBrandSelect(brand.id)
                // Scroll to the brand's store header, or else to the header of its first category.
                coroutineScope.launch {
                    val headerIdx = SectionedCatalog.storeHeaderIndexOf(cells, brand.id)
                        ?: firstCategoryOfBrand[brand.id]?.let { SectionedCatalog.headerIndexOf(cells, it) }
                    // If neither lookup finds a header, the grid does not scroll.
                    headerIdx?.let { gridState.scrollToItem(it) }
                }
            }
        }

        BrandRailItem(
            brand = brand,
            lang = lang,
            selected = isSelected,
            imageUrl = brandImageUrl,
            onClick = onClick,
            t = t,
        )
    }
}
