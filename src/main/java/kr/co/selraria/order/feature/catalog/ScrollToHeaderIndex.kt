package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scrolls the sectioned grid to [id]'s header, if that header's cell index resolves. */
internal suspend fun scrollToHeaderIndex(
    cells: List<CatalogCell>,
    id: String,
    gridState: LazyGridState,
) {
    // An id whose header is not found leaves the scroll position unchanged.
    SectionedCatalog.headerIndexOf(cells, id)?.let { gridState.scrollToItem(it) }
}
