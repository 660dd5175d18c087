package kr.co.selraria.order.feature.catalog

/** A group of products listed under one category title. */
data class CatalogSection(
    val categoryId: String,
    val title: String,
    val products: List<CatalogProduct>,
)
